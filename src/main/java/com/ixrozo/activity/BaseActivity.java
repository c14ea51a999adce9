/*
 * Base class for the app's activities. Every created activity goes into one static list, so the
 * app can finish all of them or a chosen set, as it does on exit, on logout and when jumping back
 * to the main tab screen. In onCreate it sets up either a bottom-tab action bar or a title-less
 * window through reflection. It reports session and timed events to the analytics agent.
 * Subclasses also get helpers for dialogs, toasts, a progress dialog, default and per-user
 * preferences, phone calls and an upgrade check; createUEvent must come before commitUEvent.
 */
package com.ixrozo.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ixrozo.R;
import com.ixrozo.core.AsyncHttp;
import com.ixrozo.core.NetTools;
import com.ixrozo.data.EventConstants;
import com.ixrozo.data.UmengEvent;
import com.ixrozo.data.UserData;
import com.ixrozo.utils.SmartBarUtils;
import com.ixrozo.utils.Tools;
import com.ixrozo.view.BaseDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shared base that keeps the activity registry, window setup, analytics hooks and UI helpers used
 * by the app's screens.
 */
@SuppressLint("NewApi")
public class BaseActivity extends Activity implements EventConstants
{
   /**
    * Log tag for the static helpers, which have no instance to call TAG() on.
    */
   private static final String THIS_FILE = "BaseActivity";
   public static final int TITLE_BUTTON_RIGHT = 0;
   public static final int TITLE_BUTTON_LEFT = 1;

   /** 软件默认配置文件 **/
   public static final String PREFERENCES_DEFAULT = "cn.wjt.preferences.default";
   /** 用户名, 用户配置文件为 cn.wjt.preferences.default.{用户名} **/
   public static final String PREFS_NAME = "username";
   public static final String PREFS_PASSWORD = "password";
   public static final String PREFS_PHONE = "phone";
   // 是否弹提醒摇一摇签到
   public static final String PREFS_REMIND_SIGNIN = "remind_signin";

   // 保存上次签到
   public static final String PREFS_PREV_SIGNIN = "prev_signin";
   public static final String PREFS_FIRST_LOGIN = "first_login";

   /** json格式数据, 摇奖规则 **/
   public static final String PREFS_RULE = "drawingrule";
   /** 摇奖开关 **/
   public static final String PREFS_DRAWING = "drawing";
   public static final String PREFS_INVITE_RANK = "invite.rank";
   public static final String PREFS_LOCALCODE = "localcode";
   public static final String PREFS_PHONECODE = "phonecode";
   public static final String PREFS_TONE_OPEN = "openKeyVoice";
   /** 是否启用VoIP **/
   public static final String PREFS_CALL_SIP = "call.sip";
   /** 是否显示借助功能浮标 **/
   public static final String PREFS_CALL_DISPLAY = "call.display";
   /** 是否显示自动挂断功能 **/
   public static final String PREFS_AUTO_HANDUP = "auto.handup";
   public static final String PREFS_IMSI = "imsi";
   public static final String PREFS_SHARE = "share";
   public static final String PREFS_MSGID = "msgid";
   public static final String PREFS_SHORTCUT = "shortcut";

   /**
    * Broadcast action names; ACTION_SLIDE_TAB is sent by slideToMainTab with the target class name
    * in the "tab" extra.
    */
   public static final String ACTION_USER_LOGIN = "cn.wjt.login";
   public static final String ACTION_CLEARKEPADNUM = "cn.wjt.clear.kepadnum";
   public final static String ACTION_DOWNLOADED = "com.ixrozo.downloaded";
   public final static String ACTION_KEYPAD_STATE = "cn.wjt.keypad.state";
   public final static String ACTION_KEYPAD_NUMBER = "com.ixrozo.keypad.number";
   public final static String ACTION_BALANCE_UPDATE = "cn.wjt.balance.update";
   public final static String ACTION_BALANCE_WILL_UPDATE = "cn.wjt.balance.will.update";
   public final static String ACTION_FOREGROUND = "cn.wjt.foreground";
   public final static String ACTION_BACKGROUND = "cn.wjt.background";
   public final static String ACTION_REFRESH_CONTACT = "cn.wjt.refresh.contact";
   public final static String ACTION_SIGNIN = "cn.wjt.signin";
   public final static String ACTION_WAP_PHONENUMBER = "cn.wjt.wap.phonenumber";
   public final static String ACTION_SLIDE_TAB = "cn.wjt.slide.tab";
   public final static String ACTION_NOTICE_QUERY = "cn.wjt.notice.query";
   public final static String ACTION_NOTICE_POP = "cn.wjt.notice.pop";
   public final static String ACTION_NOTICE_MODE = "cn.wjt.notice.mode";
   public final static String ACTION_NOTICE_PUSH = "cn.wjt.notice.push";
   public final static String ACTION_NOTICE_CENTER = "cn.wjt.notice.center";

   public final static String EXTRA_LT = "extra.lt";
   public final static String EXTRA_YD = "extra.yd";
   public final static String EXTRA_DX = "extra.dx";

   /**
    * Holds the dialog opened by showProgressDialog; dismissProgressDialog clears it, and onDestroy
    * dismisses whatever remains so the dialog does not outlive the window.
    */
   private ProgressDialog progressDialog;

   private String tag;

   /**
    * Static, so one list is shared by all instances in the process; entries stay in creation order
    * and leave the list in onDestroy.
    */
   private static ArrayList<Activity> activityList = new ArrayList<Activity>();

   /**
    * Pending timed event set by createUEvent and consumed by commitUEvent; calling createUEvent
    * again before a commit replaces it.
    */
   private UmengEvent umEvent;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Runs before a subclass calls setContentView, which the requestWindowFeature call inside
      // initActionBar requires.
      initActionBar();

      activityList.add(this);
   }

   /**
    * If ActionBar exposes setTabsShowAtBottom and the SDK is 14 or higher, the action bar is
    * collapsed, the shared findMethod flag is set and only the logo is shown. Otherwise the title
    * bar is removed and the window UI options are reset to 0. Any reflection error is only logged.
    */
   protected void initActionBar()
   {
      try
      {
         if (findActionBarTabsShowAtBottom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
         {
            // 支持底部Tab的ActionBar, 通过反射设置显示方式
            Object actionBar = getActionBarObject(this);
            SmartBarUtils.setActionBarViewCollapsable(actionBar, true);
            // Stored on the UserData singleton, so onCreateOptionsMenu in every activity reads the
            // same flag.
            UserData.getInstance().findMethod = true;
            Method method = actionBar.getClass().getMethod("setDisplayOptions", int.class);
            // setDisplayOptions(int) replaces the whole option mask, so everything except the
            // logo, including the title, is switched off.
            method.invoke(actionBar, ActionBar.DISPLAY_USE_LOGO);
         }
         else
         {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
               // Called through reflection because setUiOptions only exists from API 14; 0
               // requests no UI options.
               getWindow().getClass().getMethod("setUiOptions", int.class).invoke(getWindow(), 0);
            }
         }
      }
      catch (Exception e)
      {
         Log.e(THIS_FILE, "initActionBar exception:" + e.toString());
      }
   }

   /**
    * Acts only for names that MainTabActivity.isMainTab accepts. It broadcasts the tab switch,
    * finishes each tracked activity that is neither a main tab nor MainTabActivity, and restarts
    * MainTabActivity. Returns true only when all of that finished. For other names it returns
    * false, and it also returns false when a tab class fails to load, after the broadcast was
    * already sent.
    */
   protected static boolean slideToMainTab(Context context, String className)
   {
      boolean ret = false;
      if (MainTabActivity.isMainTab(className))
      {
         Intent intent = new Intent(ACTION_SLIDE_TAB);
         intent.putExtra("tab", className);
         context.sendBroadcast(intent);
         try
         {
            // One slot per tab name plus one for MainTabActivity; with 4 tabs the array has 5
            // entries and index 4 gets MainTabActivity.
            Class<?>[] clazzs = new Class<?>[MainTabActivity.MAIN_TABS.length + 1];
            int i = 0;
            for (String tabClazz : MainTabActivity.MAIN_TABS)
            {
               // Tab names are simple class names looked up in this package.
               clazzs[i] = Class.forName("com.ixrozo.activity." + tabClazz);
               i++;
            }
            // 添加MainTabActivity
            clazzs[i] = MainTabActivity.class;

            // 关闭所有与MainTabActivity没关系的Activity
            closeAllActivity(clazzs);

            // 重新前往MainTabActivity
            intent = new Intent(context, MainTabActivity.class);
            context.startActivity(intent);
            ret = true;
         }
         catch (Exception e)
         {
            Log.e(THIS_FILE, "slideToMainTab exception:" + e.toString());
         }
      }
      return ret;
   }

   public static void slideActivity(Context context, String className)
   {
      if (className != null && className.startsWith("http://"))
      {
         Tools.browseWeb(context, className);
      }
      else if (UserData.getInstance().isLogin)
      {
         if (!slideToMainTab(context, className))
         {
            try
            {
               Class<?> clazz = Class.forName("com.ixrozo.activity." + className);
               Intent intent = new Intent(context, clazz);
               context.startActivity(intent);
            }
            catch (Exception e)
            {
               Log.e(THIS_FILE, "slideActivity exception:" + e.toString());
            }
         }
      }
   }

   /**
    * Looks up getActionBar through reflection; returns null and logs when the lookup or the call
    * fails.
    */
   protected static Object getActionBarObject(Object object)
   {
      Object actionbar = null;
      try
      {
         Method method = object.getClass().getMethod("getActionBar");
         actionbar = method.invoke(object);
      }
      catch (Exception e)
      {
         Log.e(THIS_FILE, "getActionBarObject exception:" + e.toString());
      }
      return actionbar;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      boolean ret;
      // The settings menu is inflated only after initActionBar took the bottom-tab path.
      if (UserData.getInstance().findMethod)
      {
         getMenuInflater().inflate(R.menu.menu_settings, menu);
         // 已经创建完菜单项
         ret = true;
      }
      else
      {
         ret = super.onCreateOptionsMenu(menu);
      }
      return ret;
   }

   /**
    * Any selected item, whichever it is, finishes every tracked activity and calls UserData.exit
    * before the menu is redrawn.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      closeAllActivity();
      UserData.getInstance().exit();

      try
      {
         // 调用重绘菜单
         Method method = getClass().getMethod("invalidateOptionsMenu");
         method.invoke(this);
      }
      catch (Exception e)
      {
         Log.e(THIS_FILE, "onOptionsItemSelected exception:" + e.toString());
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * True only when android.app.ActionBar declares a public setTabsShowAtBottom(boolean); any
    * lookup failure means false.
    */
   protected boolean findActionBarTabsShowAtBottom()
   {
      try
      {
         Class<?> actionBarClass = Class.forName("android.app.ActionBar");
         actionBarClass.getMethod("setTabsShowAtBottom", boolean.class);
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   protected void createUEvent(String event, String type)
   {
      createUEvent(event, type, null);
   }

   /**
    * Records the event fields and the start time; commitUEvent measures the elapsed time from
    * here.
    */
   protected void createUEvent(String event, String type, String other)
   {
      umEvent = new UmengEvent();
      umEvent.eventId = event;
      umEvent.type = type;
      umEvent.other = other;
      umEvent.beginTime = System.currentTimeMillis();
   }

   /**
    * Does nothing when no event is pending. Example: type "normal", result "0", 2500 ms elapsed
    * gives result "normal(0)" and duration "normal(2s)", since integer division drops the 500 ms;
    * the full 2500 ms goes to onEventDuration. The event is then cleared.
    */
   protected void commitUEvent(String result)
   {
      if (umEvent != null)
      {
         umEvent.result = umEvent.type + "(" + result + ")";
         umEvent.endTime = System.currentTimeMillis();
         umEvent.duration = umEvent.type + "(" + (umEvent.endTime - umEvent.beginTime) / 1000 + "s)";
         MobclickAgent.onEventDuration(this, umEvent.eventId, umEvent.toMap(),
               umEvent.endTime - umEvent.beginTime);
         umEvent = null;
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Removing here keeps closeAllActivity and finishActivity from reaching destroyed instances.
      activityList.remove(this);

      if (progressDialog != null)
         progressDialog.dismiss();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Paired with onResume so the analytics agent can track each screen's session.
      MobclickAgent.onPause(this);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      MobclickAgent.onResume(this);
   }

   public void closeApp()
   {
      // Clears the splash flag on the shared UserData before every tracked activity is finished.
      UserData.getInstance().isSplash = false;
      closeAllActivity();
   }

   /**
    * 将Activity加入List，应用退出时，能够关闭activityList中的所有Activity
    */

   protected static void addActvity(Activity activity)
   {
      // onCreate already adds BaseActivity instances; the ArrayList accepts duplicates, and each
      // remove drops only one entry.
      activityList.add(activity);
   }

   /**
    * Compares by identity and stops right after the remove, so the for-each iterator is not
    * advanced on the changed list.
    */
   protected static void removeActivity(Activity activity)
   {
      for (Activity atv : activityList)
      {
         if (atv == activity)
         {
            activityList.remove(atv);
            break;
         }
      }
   }

   /**
    * Matches the exact runtime class only, not subclasses. finish() only schedules destruction, so
    * entries leave the list later in onDestroy, not inside this loop.
    */
   public static void finishActivity(Class<?> clazz)
   {
      for (Activity activity : activityList)
      {
         if (activity.getClass() == clazz)
         {
            Log.i(THIS_FILE, "finishActivity class = " + activity.getClass().getName());
            activity.finish();
         }
      }
   }

   /**
    * Exact class match; true if any tracked instance of that class exists, finishing or not.
    */
   public static boolean isExistActivity(Class<?> clazz)
   {
      for (Activity activity : activityList)
      {
         if (activity.getClass() == clazz)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * @param excludeActivity 需要排除不关闭的Activity
    */
   protected static void closeAllActivity(Class<?>... excludeActivity)
   {
      for (Activity activity : activityList)
      {
         boolean isClose = true;
         for (Class<?> clazz : excludeActivity)
         {
            if (activity.getClass() == clazz)
            {
               isClose = false;
               break;
            }
         }
         if (isClose)
         {
            Log.i(THIS_FILE, "finishActivity class = " + activity.getClass().getName());
            activity.finish();
         }
      }
   }

   /**
    * 跳到界面
    */
   protected void gotoActivity(Class<?> clazz)
   {
      Intent intent = new Intent(this, clazz);
      gotoActivity(intent);
   }

   protected void gotoActivity(Intent intent)
   {
      startActivity(intent);
      // Applies the right-to-left slide animation to this transition only.
      overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
   }

   /**
    * 拨打电话
    */
   public void callPhone(String phone)
   {
      boolean enableVoip = getUserPreferences().getBoolean(PREFS_CALL_SIP, false);
      if (enableVoip && canUseVoip(this))
      {
         getApp().sipCall(phone);
      }
      else
      {
         Intent intent = new Intent(this, CallingActivity.class);
         intent.putExtra(PREFS_PHONE, phone);
         gotoActivity(intent);
      }
   }

   public static boolean canUseVoip(Context context)
   {
      // True for Wi-Fi or for any active mobile network, since is3G checks only TYPE_MOBILE and
      // not the generation.
      return isWifi(context) || is3G(context);
   }

   private static boolean isWifi(Context context)
   {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
      return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
   }

   public static boolean is3G(Context context)
   {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
      return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
   }

   /**
    * Uses the comm_pro string resource as the title.
    */
   protected BaseDialog showDialog(String message, String cancelButton, String... otherButtons)
   {
      return showDialog(getResources().getString(R.string.comm_pro), message, cancelButton, otherButtons);
   }

   /**
    * Returns null when the activity is finishing, so callers must handle null. The message gets a
    * blank line before and after.
    */
   protected BaseDialog showDialog(String title, String message, String cancelButton, String... otherButtons)
   {
      BaseDialog dialog = null;
      if (!isFinishing())
      {
         dialog = new BaseDialog(this);
         dialog.setTitle(title);
         dialog.setMessage("\n" + message + "\n");
         dialog.setCancelButton(cancelButton);
         dialog.setOtherButtons(otherButtons);
         if (!isFinishing())
         {
            dialog.show();
         }
      }
      return dialog;
   }

   /**
    * Finishes every tracked activity, waits 200 ms so those finishes can start, then kills the
    * process; an interrupted sleep is ignored.
    */
   public void exitApp()
   {
      closeAllActivity();
      try
      {
         Thread.sleep(200);
      }
      catch (Exception e)
      {
      }
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   /**
    * Does nothing if the layout has no tv_title view.
    */
   protected void setCustomTitle(String title)
   {
      View view = findViewById(R.id.tv_title);
      if (view != null)
      {
         ((TextView) view).setText(title);
      }
   }

   /**
    * The layout must contain iv_title_back, which is used without a null check. isback true makes
    * it finish this activity; false hides it.
    */
   protected void setCustomTitle(int title, boolean isback)
   {
      View view = findViewById(R.id.tv_title);
      if (view != null)
      {
         ((TextView) view).setText(title);
      }
      if (isback)
      {
         // 可以点击回退
         findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               finish();
            }
         });
      }
      else
      {
         // 隐藏回退按钮
         findViewById(R.id.iv_title_back).setVisibility(View.GONE);
      }
   }

   /**
    * 
    * 读取res/raw文件夹下的txt文件<br>
    * 
    * @param rawId 文件地址
    * @return null : 读取内容失败
    */
   public String openRawText(int rawId)
   {
      String result = null;
      try (InputStream is = getResources().openRawResource(rawId))
      {
         byte[] buffer = new byte[is.available()];
         is.read(buffer);
         result = new String(buffer);
      }
      catch (Exception e)
      {

      }
      return result;
   }

   public WjtApplication getApp()
   {
      // Cast works only while the manifest's application class is WjtApplication.
      return (WjtApplication) getApplication();
   }

   protected void showToast(String toast)
   {
      showToast(toast, Toast.LENGTH_SHORT);
   }

   protected void showToast(String toast, int duration)
   {
      Toast.makeText(this, toast, duration).show();
   }
   
   /**
    * Unlike the String overloads, this one shows the toast for LENGTH_LONG.
    */
   protected void showToast(int resId)
   {
      Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
   }

   /**
    * @param title
    * @param message
    * @param indeterminate 转轮类型, true : 不确定圈, false : 长条类型
    * @param cancelable 是否可以取消
    */
   protected void showProgressDialog(String title, String message, boolean indeterminate, boolean cancelable)
   {
      // Opens a new dialog and keeps only the latest reference in progressDialog.
      progressDialog = ProgressDialog.show(this, title, message, indeterminate, cancelable);
   }

   protected void dismissProgressDialog()
   {
      if (progressDialog != null)
      {
         progressDialog.dismiss();
         progressDialog = null;
      }
   }

   public SharedPreferences getDefaultPreferences()
   {
      return getSharedPreferences(PREFERENCES_DEFAULT, MODE_PRIVATE);
   }

   /**
    * Example: if the default file holds username "u1", the file "cn.wjt.preferences.default.u1" is
    * used; a missing or empty name falls back to the default file.
    */
   public SharedPreferences getUserPreferences()
   {
      String name = getDefaultPreferences().getString(PREFS_NAME, null);
      return TextUtils.isEmpty(name) ? getDefaultPreferences() : getSharedPreferences(PREFERENCES_DEFAULT + "." + name, MODE_PRIVATE);
   }

   /**
    * Builds the dialog before checking isFinishing, so unlike the varargs form it returns a
    * non-null dialog even when it is not shown.
    */
   protected BaseDialog showDialog(String title, String message)
   {
      BaseDialog dialog = new BaseDialog(this);
      dialog.setTitle(title);
      dialog.setMessage("\n" + message + "\n");
      dialog.setCancelButton(R.string.comm_ok);
      if (!isFinishing())
      {
         dialog.show();
      }
      return dialog;
   }

   protected BaseDialog showDialog(int title, String message)
   {
      return showDialog(sForR(title), message);
   }

   protected BaseDialog showDialog(String message)
   {
      return showDialog(R.string.comm_pro, message);
   }

   /**
    * Shows the message, shakes the view and moves focus to it, to point at the input that needs
    * fixing.
    */
   protected void alertToast(View v, String mes)
   {
      showToast(mes);
      v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
      v.requestFocus();
   }

   protected void alertToast(View v, int mes)
   {
      showToast(mes);
      v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
      v.requestFocus();
   }

   /**
    * Computed lazily, so each subclass logs under its own simple class name.
    */
   protected String TAG()
   {
      if (tag == null)
      {
         tag = getClass().getSimpleName();
      }
      return tag;
   }

   protected void Logi(String msg)
   {
      Log.i(TAG(), msg);
   }

   /**
    * Posts to the UI thread so background code can call it; runOnUiThread runs it at once when
    * already on that thread.
    */
   protected void sendAsyncBroadcast(final String action)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            Intent intent = new Intent(action);
            sendBroadcast(intent);
         }
      });
   }

   protected String sForR(int resId)
   {
      return getResources().getString(resId);
   }

   /**
    * Dialog that cannot be dismissed by cancelling. With finish true, either button closes this
    * activity first; index 1, the network settings button, then opens the wireless settings.
    */
   protected void showNetworkException(final boolean finish)
   {
      BaseDialog baseDialog = new BaseDialog(this);
      baseDialog.setCancelable(false);
      baseDialog.setMessage(R.string.noNet);
      baseDialog.setCancelButton(R.string.know);
      baseDialog.setOtherButtons(new int[] { R.string.netSet });
      baseDialog.setListener(new BaseDialog.ActionListener()
      {
         @Override
         public void onClick(BaseDialog dialog, int index)
         {
            if (finish)
            {
               finish();
            }
            if (index == 1)
            {
               startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
         }
      });
      if (!isFinishing())
      {
         baseDialog.show();
      }
   }

   /**
    * Shows a progress dialog and starts the "update" timed event. The background step sends the
    * package name to the "upgrade" action. On completion, result 0 hands version, description,
    * download URL, upgrade code and the forced flag to Tools.checkNewVersion. Any other result, a
    * null response or a parse error shows a dialog with the reason instead.
    */
   protected void updateAction(final Context context)
   {
      showProgressDialog("", "正在检测新版本, 请稍候...", true, true);
      createUEvent("update", "normal");
      AsyncHttp.Handler handler = new AsyncHttp.Handler()
      {
         @Override
         public Object doInBackground()
         {
            ContentValues values = new ContentValues();
            values.put("packageName", getPackageName());
            return NetTools.getInstance().requestAction("upgrade", values);
         }

         @Override
         public void onPostExecute(Object result)
         {
            dismissProgressDialog();

            // A null response keeps res at 0 and success false, so the dialog appears and the
            // event is committed as "0".
            JSONObject jsonObj = (JSONObject) result;
            boolean success = false;
            int res = 0;
            String reason = null;
            try
            {
               reason = Tools.getJsonReason(jsonObj);
               if (jsonObj != null)
               {
                  res = jsonObj.getInt("result");
                  if (res == 0)
                  {
                     // 升级的版本名
                     String version = jsonObj.getString("version");
                     // 升级的描述内容
                     String description = jsonObj.getString("description");
                     // 升级包的下载地址
                     String downloadUrl = jsonObj.getString("downUrl");
                     // 升级包的版本号
                     int upgradeCode = jsonObj.getInt("upgradeCode");
                     // 是否强制升级
                     boolean stop = "y".equals(jsonObj.get("must"));
                     success = true;
                     Tools.checkNewVersion(version, upgradeCode, downloadUrl, description, false, context, stop);
                  }
               }
            }
            catch (Exception e)
            {
               // Any parse error replaces the server reason with a fixed message; res keeps
               // whatever was read before the error.
               reason = "系统繁忙(886), 请稍后再试!";
            }
            // Committed on every path, so each update check is recorded along with its result
            // code.
            commitUEvent(String.valueOf(res));

            if (!success)
            {
               showDialog(R.string.comm_pro, reason);
            }

         }
      };
      new AsyncHttp(this, handler).execute();

   }

   /**
    * 字符监听器
    */
   class MyTextWatcher implements TextWatcher
   {
      EditText editText;

      public MyTextWatcher(EditText editText)
      {
         this.editText = editText;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
         // Only the last character is checked, and nothing is done on empty text.
         if (s.length() > 0)
         {
            char key = s.charAt(s.length() - 1);
            // not allow special characters
            if (!((key >= 'a' && key <= 'z') || (key >= 'A' && key <= 'Z') || (key >= '0' && key <= '9')))
            {
               // replace removes every occurrence of that character, not only the last one: "a-b-"
               // becomes "ab". setText fires this watcher again on the new text, and the cursor is
               // then moved to the end.
               editText.setText(s.toString().replace(String.valueOf(key), ""));
               editText.setSelection(editText.getText().length());
               showToast("不能输入特殊字符   " + key);
            }
         }
      }
   }

}
