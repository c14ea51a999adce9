// Stand-in for the app's backend: the in-memory state and the "mobile/" actions of the stand-in server
// (BackendServer). Every answer follows from earlier requests and from what the host side (tests, the
// start) put in through the public methods. Each `result` is a JSON string of an integer.
package com.ixrozo.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public abstract class BackendState {
	public static final int REG_GIFT_MINUTES = 30;
	public static final int INVITE_GIFT_MINUTES = 10;
	public static final int SHARE_GIFT_MINUTES = 5;
	static final int PAGE_SIZE = 10;
	static final long DAY = 24L * 3600 * 1000;

	/** One account; fields are public so tests can look at and set them. */
	public static class Account {
		public String kcid, phone, password, sn;
		/** "first" of the next login answer: a new user who has not logged in yet. */
		public boolean first = true;
		public long balanceCents;
		public String validDate = day(now() + 365 * DAY);
		public int calltime, dbacktime, ddircttime;
		public String vipValidTime = "";
		public String giftbalance = "0.00";
		public int giftsum, rebundsum;
		public long displayUntil;
		public boolean displayAuto;
		/** 1 will begin, 2 may bind, 3 bound, 4 bound but expired, 5 none. */
		public int familyStatus = 2;
		public String familyMsg = "";
		public String familyNumber = "";
		public String familyValidDate = "";
		/** {packagetitle, call_time} */
		public final List<String[]> packages = new ArrayList<String[]>();
		public String lastShareDay;
		/** newest last: {giveTime, type, timeCount} */
		public final List<Map<String, Object>> gifts = new ArrayList<Map<String, Object>>();
		/** newest last: {timeRange, type, timeCount, toPkg} */
		public final List<Map<String, Object>> rebates = new ArrayList<Map<String, Object>>();

		public String basicbalance() {
			return String.format(Locale.US, "%.2f", balanceCents / 100.0);
		}
	}

	public static class Call {
		public final String kcid, calledNumber;

		Call(String kcid, String calledNumber) {
			this.kcid = kcid;
			this.calledNumber = calledNumber;
		}
	}

	public static class Invite {
		public final String inviter, phone;
		/** yyyyMMddHHmmss */
		public String time;
		/** set when the invitee registers */
		public String inviteeKcid;

		Invite(String inviter, String phone) {
			this.inviter = inviter;
			this.phone = phone;
			time = fmt("yyyyMMddHHmmss", now());
		}
	}

	/** A news item; its fields may be changed after addNews until the app fetches it. */
	public static class News {
		public int msgId, newsId;
		/** null = every account, else one kcid */
		public String target;
		public String category, showType, title, content, action, desc, btText;
		/** yyyy-MM-dd HH:mm:ss */
		public String date, startTime, endTime;
		/** banner colour rrggbb */
		public String color = "ff9900";
	}

	static class Ad {
		String itemPage, title, action, color;
	}

	static class Card {
		String cardNo, cardPwd;
		int amountYuan;
		boolean used;
	}

	private final Random random = new Random();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private int nextKcid;
	private int nextMsgId;
	private final List<Call> calls = new ArrayList<Call>();
	private final List<Invite> invites = new ArrayList<Invite>();
	private final Map<String, Integer> prevRanks = new HashMap<String, Integer>();
	/** kcid → {new_phone, code} */
	private final Map<String, String[]> rebinds = new HashMap<String, String[]>();
	private String lastFoundPassword;
	private final Map<Integer, String> shareTexts = new HashMap<Integer, String>();
	private final List<News> news = new ArrayList<News>();
	private final List<Map<String, Object>> goods = new ArrayList<Map<String, Object>>();
	private int goodsSeq;
	private final Map<String, List<Ad>> ads = new HashMap<String, List<Ad>>();
	private final Map<String, Integer> adSeqs = new HashMap<String, Integer>();
	private final List<Card> cards = new ArrayList<Card>();
	private final Map<String, String> adKeys = new HashMap<String, String>();
	private String upVersion, upDescription, upDownUrl;
	private int upCode;
	private boolean upMust;

	BackendState() {
		reset();
	}

	/** http address of a solid colour picture served by the server */
	abstract String imageUrl(String color);

	// ---- host side ---------------------------------------------------------------------------

	/** Back to the starting state: no accounts, calls, invites, news, cards; default goods, ads, share texts. */
	public synchronized void reset() {
		accounts.clear();
		nextKcid = 20000001;
		calls.clear();
		invites.clear();
		prevRanks.clear();
		rebinds.clear();
		lastFoundPassword = null;
		shareTexts.clear();
		news.clear();
		goods.clear();
		ads.clear();
		cards.clear();
		adKeys.clear();
		upVersion = null;
		upDescription = "";
		upDownUrl = "";
		upCode = 0;
		upMust = false;
		shareTexts.put(0, "我在用这个电话软件打电话，注册就送" + REG_GIFT_MINUTES + "分钟通话时长，快来试试吧！");
		shareTexts.put(-100, "打电话省钱又方便，注册就送" + REG_GIFT_MINUTES + "分钟通话时长。");
		addGoods("充值100元", "送20元", 100, "", 1, "hot");
		addGoods("充值30元", "", 30, "", 1, "");
		addGoods("充值50元", "送5元", 50, "", 1, "特惠");
		addGoods("充值200元", "送50元", 200, "", 1, "");
		String[][] pages = { { "RegisterActivity", "3366cc" }, { "FindPasswordActivity", "33aa55" },
				{ "EarnActivity", "cc6633" }, { "VipActivity", "aa33aa" }, { "RechargeActivity", "cc3333" },
				{ "InviteRankActivity", "3399aa" } };
		for (String[] p : pages)
			addAd(p[0], p[0], "", "", p[1]);
		addAd("RechargeWord", "RechargeWord", "充值到账后可在用户中心查看余额", "", "999999");
		addAd("News", "优惠活动", "", "", "ff6600");
	}

	/** A new account as reg makes it (opening gift included); returns its kcid. */
	public synchronized String createAccount(String phone, String password) {
		if (findAccount(phone) != null)
			throw new IllegalArgumentException("phone already registered: " + phone);
		return newAccount(phone, password, "0000").kcid;
	}

	/** The account with this kcid or phone, or null. */
	public synchronized Account getAccount(String kcidOrPhone) {
		return findAccount(kcidOrPhone);
	}

	/** A card the stand-in will accept once (cardNo may be null for the own card type 5, matched by password). */
	public synchronized void registerCard(String cardNo, String cardPwd, int amountYuan) {
		Card c = new Card();
		c.cardNo = cardNo;
		c.cardPwd = cardPwd;
		c.amountYuan = amountYuan;
		cards.add(c);
	}

	/** A news item for one kcid (or all when target is null), dated now; msgId strictly increasing. */
	public synchronized News addNews(String target, String category, String showType, String title,
			String content, String action) {
		News n = new News();
		n.msgId = ++nextMsgId;
		n.newsId = n.msgId;
		n.target = target;
		n.category = category;
		n.showType = showType;
		n.title = title;
		n.content = content;
		n.action = action;
		n.desc = content;
		n.btText = "查看详情";
		long now = now();
		n.date = fmt("yyyy-MM-dd HH:mm:ss", now);
		n.startTime = n.date;
		n.endTime = fmt("yyyy-MM-dd HH:mm:ss", now + 7 * DAY);
		news.add(n);
		return n;
	}

	/** version null = nothing newer (upgrade answers non-0). */
	public synchronized void setUpgrade(String version, int upgradeCode, String description, String downUrl,
			boolean must) {
		upVersion = version;
		upCode = upgradeCode;
		upDescription = description;
		upDownUrl = downUrl;
		upMust = must;
	}

	public synchronized void setShareContent(int seqNumber, String text) {
		shareTexts.put(seqNumber, text);
	}

	/** Adds a goods item and bumps the goods showSeq. */
	public synchronized void addGoods(String title, String gift, int price, String detail, int type, String tag) {
		Map<String, Object> g = new LinkedHashMap<String, Object>();
		g.put("title", title);
		g.put("gift", gift);
		g.put("price", price);
		g.put("detail", detail);
		g.put("type", type);
		g.put("tag", tag);
		goods.add(g);
		goodsSeq++;
	}

	public synchronized void clearGoods() {
		goods.clear();
		goodsSeq++;
	}

	/**
	 * An ad for the requested page (activity simple name, RechargeWord, News). itemPage is the item's
	 * "page" (the requested page, or a news category for News); color rrggbb of its picture.
	 */
	public synchronized void addAd(String page, String itemPage, String title, String action, String color) {
		Ad a = new Ad();
		a.itemPage = itemPage;
		a.title = title;
		a.action = action;
		a.color = color;
		List<Ad> l = ads.get(page);
		if (l == null)
			ads.put(page, l = new ArrayList<Ad>());
		l.add(a);
		adSeqs.put(page, seq(adSeqs.get(page)) + 1);
	}

	/** A rebate record for the account, dated now. */
	public synchronized void addRebate(String kcid, String type, int minutes, String toPkg) {
		Account a = findAccount(kcid);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("timeRange", fmt("yyyy-MM-dd HH:mm:ss", now()));
		r.put("type", type);
		r.put("timeCount", String.valueOf(minutes));
		r.put("toPkg", toPkg);
		a.rebates.add(r);
		a.rebundsum += minutes;
	}

	public synchronized List<Call> getCalls() {
		return new ArrayList<Call>(calls);
	}

	public synchronized List<Invite> getInvites() {
		return new ArrayList<Invite>(invites);
	}

	/** The code change_phone "sent by SMS" to the new number of this account, or null. */
	public synchronized String getSmsCode(String kcid) {
		String[] r = rebinds.get(kcid);
		return r == null ? null : r[1];
	}

	/** The password find_password last made ("sent by SMS"). */
	public synchronized String getLastFoundPassword() {
		return lastFoundPassword;
	}

	synchronized String adKey(String userId) {
		String k = adKeys.get(userId);
		if (k == null)
			adKeys.put(userId, k = Long.toHexString(random.nextLong() | Long.MIN_VALUE));
		return k;
	}

	// ---- actions -----------------------------------------------------------------------------

	synchronized Map<String, Object> dispatch(String action, Map<String, String> q) {
		String uid = q.get("uid");
		if (!empty(uid) && !BackendServer.sign(uid).equals(q.get("sign")))
			return fail("-2", "签名校验失败");
		Account me = empty(uid) ? null : findAccount(uid);
		boolean pwdOk = me != null && BackendServer.md5(me.password).equals(q.get("pwd"));
		if ("reg".equals(action))
			return reg(q);
		if ("login".equals(action)) {
			if (me == null)
				return fail("1", "账号不存在");
			if (!pwdOk)
				return fail("-1", "密码错误");
			Map<String, Object> m = ok("登录成功");
			m.put("kcid", me.kcid);
			m.put("mobile", me.phone);
			m.put("first", me.first ? "1" : "0");
			me.first = false;
			return m;
		}
		if ("find_password".equals(action))
			return findPassword(q);
		if ("getGoods".equals(action))
			return getGoods();
		if ("getAds".equals(action) || "QueryNewsImg".equals(action))
			return getAds(q);
		if ("upgrade".equals(action))
			return upgrade(q);
		if ("getShareContent".equals(action)) {
			String text = shareTexts.get(toInt(q.get("seqNumber")));
			Map<String, Object> m = ok("");
			m.put("content", text != null ? text : shareTexts.get(0));
			return m;
		}
		if ("getTop".equals(action))
			return getTop(pwdOk ? me : null);
		if (empty(uid))
			return fail("-3", "请先登录");
		if (me == null)
			return fail("-3", "账号不存在");
		// change_password proves the account with its own oldpwd: after find_password the app still
		// sends the previous password in the envelope
		if (!pwdOk && !"change_password".equals(action))
			return fail("-1", "密码错误");
		if ("search_account".equals(action))
			return searchAccount(me);
		if ("call".equals(action))
			return call(me, q);
		if ("change_password".equals(action))
			return changePassword(me, q);
		if ("change_phone".equals(action))
			return changePhone(me, q);
		if ("bind_new_phone".equals(action))
			return bindNewPhone(me, q);
		if ("search_gift_rec".equals(action))
			return page(me.gifts, q);
		if ("search_rebund_rec".equals(action))
			return page(me.rebates, q);
		if ("manualDisplayPay".equals(action))
			return manualDisplayPay(me);
		if ("autoDisplayPay".equals(action)) {
			me.displayAuto = "on".equals(q.get("operator"));
			return ok("设置成功");
		}
		if ("Query_FamilyNo".equals(action)) {
			Map<String, Object> m = ok("");
			m.put("status", me.familyStatus);
			m.put("msg", me.familyMsg);
			m.put("bindNumber", me.familyNumber);
			return m;
		}
		if ("Add_FamilyNo".equals(action)) {
			String no = q.get("familyNo");
			if (!isMobile(no))
				return fail("1", "亲情号码有误");
			if (me.familyStatus != 2)
				return fail("1", "当前不能绑定亲情号");
			me.familyNumber = no;
			me.familyStatus = 3;
			return ok("绑定成功");
		}
		if ("Invite_Notice".equals(action))
			return inviteNotice(me, q);
		if ("Invite_Num".equals(action)) {
			List<Object> l = new ArrayList<Object>();
			for (Invite i : invites) {
				if (!i.inviter.equals(me.kcid))
					continue;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("phone", i.phone);
				m.put("uid", i.inviteeKcid == null ? "" : i.inviteeKcid);
				m.put("time", i.time);
				l.add(m);
			}
			Map<String, Object> m = ok("");
			m.put("invite", l);
			return m;
		}
		if ("user_share".equals(action)) {
			String today = day(now());
			if (today.equals(me.lastShareDay))
				return fail("1", "今天已经领取过分享奖励");
			me.lastShareDay = today;
			gift(me, "分享奖励", SHARE_GIFT_MINUTES);
			return withMsg(ok(""), "分享成功，获得" + SHARE_GIFT_MINUTES + "分钟通话时长");
		}
		if ("Query_News".equals(action)) {
			Integer from = toInt(q.get("msgid"));
			List<Object> l = new ArrayList<Object>();
			for (News n : news) {
				if (n.msgId <= (from == null ? 0 : from) || (n.target != null && !n.target.equals(me.kcid)))
					continue;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("msgId", n.msgId);
				m.put("newsId", n.newsId);
				m.put("title", n.title);
				m.put("content", n.content);
				m.put("action", n.action);
				m.put("date", n.date);
				m.put("category", n.category);
				m.put("showType", n.showType);
				m.put("startTime", n.startTime);
				m.put("endTime", n.endTime);
				m.put("desc", n.desc);
				m.put("btText", n.btText);
				m.put("bannerUrl", imageUrl(n.color));
				l.add(m);
			}
			Map<String, Object> m = ok("");
			m.put("news", l);
			return m;
		}
		if ("cardPay".equals(action))
			return cardPay(me, q);
		return fail("1", "不支持的请求");
	}

	private Map<String, Object> reg(Map<String, String> q) {
		String phone = q.get("phone");
		if (!isMobile(phone))
			return fail("1", "手机号码有误");
		Map<String, Object> m = ok("");
		if (findAccount(phone) != null) {
			m.put("uid", "");
			m.put("first", "0");
			m.put("pwd", "");
			m.put("msg", "");
			return m;
		}
		String pwd = digits(6);
		Account a = newAccount(phone, pwd, q.get("sn"));
		a.first = false;
		m.put("uid", a.kcid);
		m.put("first", "1");
		m.put("pwd", pwd);
		m.put("msg", "注册成功！您的账号是" + a.kcid + "，已赠送" + REG_GIFT_MINUTES + "分钟通话时长。");
		return m;
	}

	private Account newAccount(String phone, String password, String sn) {
		Account a = new Account();
		a.kcid = String.valueOf(nextKcid++);
		a.phone = phone;
		a.password = password;
		a.sn = sn;
		accounts.put(a.kcid, a);
		gift(a, "注册赠送", REG_GIFT_MINUTES);
		Invite first = null;
		for (Invite i : invites) {
			if (i.phone.equals(phone) && i.inviteeKcid == null) {
				i.inviteeKcid = a.kcid;
				if (first == null)
					first = i;
			}
		}
		if (first != null)
			gift(findAccount(first.inviter), "邀请好友", INVITE_GIFT_MINUTES);
		return a;
	}

	private Map<String, Object> findPassword(Map<String, String> q) {
		Account a = findAccount(q.get("phone"));
		if (a == null || !a.phone.equals(q.get("phone")))
			return fail("1", "该号码尚未注册");
		a.password = digits(6);
		lastFoundPassword = a.password;
		return ok("新密码已通过短信发送");
	}

	private Map<String, Object> getGoods() {
		Map<String, Object> m = ok("");
		m.put("showSeq", goodsSeq);
		Map<String, Object> g = new LinkedHashMap<String, Object>();
		g.put("list", new ArrayList<Object>(goods));
		List<Object> l = new ArrayList<Object>();
		l.add(g);
		m.put("goodsList", l);
		return m;
	}

	private Map<String, Object> getAds(Map<String, String> q) {
		String page = q.get("page");
		int current = seq(adSeqs.get(page));
		Integer had = toInt(q.get("showSeq"));
		List<Object> l = new ArrayList<Object>();
		if (had == null || had != current) {
			List<Ad> list = ads.get(page);
			for (int i = 0; list != null && i < list.size(); i++) {
				Ad a = list.get(i);
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("page", a.itemPage);
				m.put("title", a.title);
				m.put("action", a.action);
				m.put("downUrl", imageUrl(a.color));
				l.add(m);
			}
		}
		Map<String, Object> m = ok("");
		m.put("showSeq", current);
		m.put("list", l);
		return m;
	}

	private Map<String, Object> upgrade(Map<String, String> q) {
		boolean newer = upVersion != null && !upVersion.equals(q.get("v"));
		Map<String, Object> m = newer ? ok("") : fail("1", "当前已是最新版本");
		m.put("version", upVersion != null ? upVersion : String.valueOf(q.get("v")));
		m.put("upgradeCode", newer ? upCode : 0);
		m.put("description", upDescription);
		m.put("downUrl", upDownUrl);
		m.put("must", newer && upMust ? "y" : "n");
		return m;
	}

	private Map<String, Object> getTop(Account me) {
		final Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Invite i : invites)
			if (i.inviteeKcid != null)
				counts.put(i.inviter, seq(counts.get(i.inviter)) + 1);
		List<String> ranked = new ArrayList<String>(counts.keySet());
		Collections.sort(ranked, new Comparator<String>() {
			public int compare(String a, String b) {
				int c = counts.get(b) - counts.get(a);
				return c != 0 ? c : a.compareTo(b);
			}
		});
		List<Object> l = new ArrayList<Object>();
		Map<String, Object> mine = null;
		for (int i = 0; i < ranked.size(); i++) {
			Map<String, Object> e = rankEntry(ranked.get(i), i + 1, counts.get(ranked.get(i)));
			if (i < 10)
				l.add(e);
			if (me != null && me.kcid.equals(ranked.get(i)))
				mine = e;
		}
		if (me != null && mine == null)
			mine = rankEntry(me.kcid, ranked.size() + 1, 0);
		Map<String, Object> m = ok("");
		if (mine != null)
			m.put("currentUser", mine);
		m.put("ranklist", l);
		return m;
	}

	private Map<String, Object> rankEntry(String kcid, int rank, int count) {
		Integer prev = prevRanks.put(kcid, rank);
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("upOrDown", prev == null || rank <= prev ? "up" : "down");
		e.put("rank", rank);
		e.put("uid", kcid);
		e.put("count", count);
		e.put("amount", count * INVITE_GIFT_MINUTES);
		return e;
	}

	private Map<String, Object> searchAccount(Account a) {
		Map<String, Object> m = ok("");
		m.put("basicbalance", a.basicbalance());
		m.put("phone", a.phone);
		m.put("valid_date", a.validDate);
		m.put("calltime", a.calltime);
		m.put("dbacktime", a.dbacktime);
		m.put("vip_validtime", a.vipValidTime);
		m.put("giftbalance", a.giftbalance);
		m.put("giftsum", String.valueOf(a.giftsum));
		m.put("rebundsum", String.valueOf(a.rebundsum));
		m.put("display_vaild_date", displayDays(a));
		m.put("family_valid_date", a.familyValidDate);
		List<Object> l = new ArrayList<Object>();
		for (String[] p : a.packages) {
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("packagetitle", p[0]);
			e.put("call_time", p[1]);
			l.add(e);
		}
		m.put("packagelist", l);
		m.put("ddircttime", a.ddircttime);
		return m;
	}

	private Map<String, Object> call(Account a, Map<String, String> q) {
		String no = q.get("called_number");
		if (no == null || !no.matches("\\d{3,20}"))
			return fail("1", "被叫号码有误");
		boolean packageMinutes = false;
		for (String[] p : a.packages)
			packageMinutes |= "包月".equals(p[0]) && toInt(p[1]) != null && toInt(p[1]) > 0;
		if (a.balanceCents <= 0 && a.dbacktime <= 0 && !packageMinutes)
			return fail("43", "您的话费不足，请先充值");
		calls.add(new Call(a.kcid, no));
		return ok("呼叫成功，请等待来电");
	}

	private Map<String, Object> changePassword(Account a, Map<String, String> q) {
		String old = BackendServer.uncrypt(q.get("oldpwd"));
		String neu = BackendServer.uncrypt(q.get("newpwd"));
		if (old == null || !old.equals(a.password))
			return fail("1", "原密码错误");
		if (neu == null || !neu.matches("[A-Za-z0-9]{6,}"))
			return fail("1", "新密码须为6位以上字母或数字");
		a.password = neu;
		return ok("密码修改成功");
	}

	private Map<String, Object> changePhone(Account a, Map<String, String> q) {
		String no = q.get("new_phone");
		if (!isMobile(no))
			return fail("1", "手机号码有误");
		if (no.equals(a.phone))
			return fail("1", "新号码与原号码相同");
		if (findAccount(no) != null)
			return fail("5", "该手机已经被绑定");
		rebinds.put(a.kcid, new String[] { no, digits(6) });
		return ok("验证码已经发送");
	}

	private Map<String, Object> bindNewPhone(Account a, Map<String, String> q) {
		String[] r = rebinds.get(a.kcid);
		String code = q.get("code");
		if (r == null || code == null || !code.trim().equals(r[1]))
			return fail("1", "验证码输入有误");
		if (findAccount(r[0]) != null)
			return fail("5", "该手机已经被绑定");
		rebinds.remove(a.kcid);
		a.phone = r[0];
		return ok("绑定成功");
	}

	private Map<String, Object> page(List<Map<String, Object>> records, Map<String, String> q) {
		Integer p = toInt(q.get("pageNo"));
		int pageNo = p == null || p < 1 ? 1 : p;
		List<Object> l = new ArrayList<Object>();
		int from = (pageNo - 1) * PAGE_SIZE;
		for (int i = from; i < from + PAGE_SIZE && i < records.size(); i++)
			l.add(records.get(records.size() - 1 - i)); // newest first
		Map<String, Object> m = ok("");
		m.put("ifHaveNextPage", from + PAGE_SIZE < records.size() ? "y" : "n");
		m.put("list", l);
		return m;
	}

	private Map<String, Object> manualDisplayPay(Account a) {
		int cost = a.vipValidTime.isEmpty() ? 8 : 6;
		if (a.balanceCents < cost * 100L)
			return fail("43", "您的话费不足，建议您先充值");
		a.balanceCents -= cost * 100L;
		a.displayUntil = Math.max(a.displayUntil, now()) + 30 * DAY;
		return ok("续费成功");
	}

	private Map<String, Object> inviteNotice(Account me, Map<String, String> q) {
		String list = q.get("invitee");
		int added = 0;
		for (String no : list.split(",")) {
			if (!isMobile(no) || findAccount(no) != null || no.equals(me.phone))
				continue;
			Invite found = null;
			for (Invite i : invites)
				if (i.inviter.equals(me.kcid) && i.phone.equals(no))
					found = i;
			if (found == null)
				invites.add(new Invite(me.kcid, no));
			else
				found.time = fmt("yyyyMMddHHmmss", now());
			added++;
		}
		return added == 0 ? fail("1", "所邀请的号码无效或已注册") : ok("邀请已记录");
	}

	private Map<String, Object> cardPay(Account a, Map<String, String> q) {
		String type = q.get("payType");
		String no = q.get("cardNo");
		String pwd = q.get("cardPwd");
		if (!"211".equals(type) && !"213".equals(type) && !"5".equals(type))
			return fail("1", "不支持的支付方式");
		if (empty(pwd))
			return fail("1", "请输入充值卡密码");
		for (Card c : cards) {
			boolean match = c.cardPwd.equals(pwd) && ("5".equals(type) || (c.cardNo != null && c.cardNo.equals(no)));
			if (!match)
				continue;
			if (c.used)
				return fail("1", "该充值卡已被使用");
			c.used = true;
			a.balanceCents += c.amountYuan * 100L;
			a.validDate = day(now() + 365 * DAY);
			return withMsg(ok(""), "充值成功，" + c.amountYuan + "元已到账");
		}
		return fail("1", "充值卡卡号或密码错误");
	}

	// ---- helpers -----------------------------------------------------------------------------

	private void gift(Account a, String type, int minutes) {
		Map<String, Object> g = new LinkedHashMap<String, Object>();
		g.put("giveTime", fmt("yyyy-MM-dd HH:mm:ss", now()));
		g.put("type", type);
		g.put("timeCount", String.valueOf(minutes));
		a.gifts.add(g);
		a.dbacktime += minutes;
		a.giftsum += minutes;
	}

	private Account findAccount(String kcidOrPhone) {
		if (kcidOrPhone == null)
			return null;
		Account a = accounts.get(kcidOrPhone);
		if (a != null)
			return a;
		for (Account b : accounts.values())
			if (kcidOrPhone.equals(b.phone))
				return b;
		return null;
	}

	private static String displayDays(Account a) {
		long left = a.displayUntil - now();
		return left > 0 ? ((left + DAY - 1) / DAY) + "天" : "";
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(random.nextInt(10));
		return sb.toString();
	}

	static Map<String, Object> ok(String reason) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", "0");
		m.put("reason", reason);
		return m;
	}

	static Map<String, Object> withMsg(Map<String, Object> m, String msg) {
		m.put("msg", msg);
		return m;
	}

	static Map<String, Object> fail(String code, String reason) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", code);
		m.put("reason", reason);
		return m;
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static int seq(Integer i) {
		return i == null ? 0 : i;
	}

	static Integer toInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Wall-clock time. new Date() rather than System.currentTimeMillis(): under Robolectric the latter
	 * is redirected to the fake SystemClock in instrumented classes, while the app dates "today" with
	 * new Date().
	 */
	static long now() {
		return new Date().getTime();
	}

	static String fmt(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	static String day(long time) {
		return fmt("yyyy-MM-dd", time);
	}
}
