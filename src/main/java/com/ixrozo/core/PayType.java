/*
 * Fixed payment channel codes wrapped in constants; toString returns the code.
 */
package com.ixrozo.core;

public class PayType {
    public static final PayType CMCC = new PayType("211");
    public static final PayType CUCC = new PayType("213");
    public static final PayType CT = new PayType("215");
    
    public static final PayType ALIX = new PayType("31");
    public static final PayType CARD_BOBO = new PayType("98");
    /**
     * These three share code "5" but are distinct objects, so compare them by toString, not by
     * reference.
     */
    public static final PayType CARD_DOTALK = new PayType("5");
    public static final PayType CARD_XIANGCALL = new PayType("5");
    public static final PayType CARD_XCJCALL = new PayType("5");
    
    public static final PayType UNION = new PayType("219");
    
    private final String value;
    
    private PayType(String type){
        this.value = type;
    }
    
    @Override
    public String toString(){
        return value;
    }
}
