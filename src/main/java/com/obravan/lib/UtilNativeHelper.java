/*
 * Bridges native engine code to Android services. Static methods return app and device facts, and
 * post intents, an exit dialog and WebView work onto the Handler that init creates, so init must
 * run first, and setGLSurfaceView must run before any web view is made. Each system WebView is
 * kept in a shared list, and its index is the ID handed back to native code. Creating one blocks
 * the caller until the handler thread fills the slot, and the setters post their work to that
 * thread. Page events return to native code on the GL thread through queueEvent, and go through
 * only while the slot still holds the same view.
 */
package com.obravan.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class UtilNativeHelper {

    /**
     * Store targets for openStore and gotoReview. kAndroidTargetStoreNone, like any value not
     * listed here, matches no branch there, so nothing is opened.
     */
    public static final int kAndroidTargetStoreNone = 0;
    public static final int kAndroidTargetStoreGoogle = 1;
    public static final int kAndroidTargetStoreNaver = 2;
    public static final int kAndroidTargetStoreTStore = 3;

    /**
     * These three caches stay null until their getter first runs. From then on the getter returns
     * the stored value without asking the system again, even when what it stored is a fallback
     * written after an exception.
     */
    private static String mDeviceID = null;
    private static String mCountryCode = null;
    private static String mDatabasePath = null;
    /**
     * Set by init and read by most methods. It is package-private, like mGLSurfaceView and
     * mSystemWebViewList, so code in the same package can read it.
     */
    static Activity mActivity = null;
    /**
     * init creates this with the no-argument constructor, which binds it to the Looper of the
     * thread that called init. Every Runnable this class posts through it runs on that thread.
     */
    private static Handler mHandler = null;

    private static boolean mDebug = false;
    private static String mDebugLogTag = "[EBLog]";

    /**
     * Stops exit dialogs from stacking. It is set when the dialog is shown and cleared only by the
     * dialog's two buttons, since the dialog cannot be cancelled any other way.
     */
    private static boolean mExitConfirmDialogShowed = false;

    /**
     * Its parent must be a FrameLayout, because createSystemWebView adds each WebView to it. Its
     * queueEvent carries page events over to native code.
     */
    static GLSurfaceView mGLSurfaceView = null;
    /**
     * The index is the web view ID given to native code. A null entry is a free slot, and
     * createSystemWebView reuses one before it grows the list.
     */
    static Vector<WebView> mSystemWebViewList = new Vector<WebView>();


    /**
     * Call this before the other methods, on the thread whose Looper should run UI work. Calling
     * it again replaces the stored Activity and Handler, and later posts go to the new Handler.
     */
    public static void init(Activity pActivity, boolean debug, String debugLogTag) {
        mDebug = debug;
        mDebugLogTag = debugLogTag;

        mActivity = pActivity;
        mHandler = new Handler();
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
        mGLSurfaceView = view;
    }

    /**
     * Posts _exitApp to the handler thread and returns at once. Any exception thrown while
     * building or showing the dialog is dropped.
     */
    public static void exitApp() {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    _exitApp();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Call this on the handler thread, as exitApp does. OK finishes the Activity, while Cancel
     * only clears the flag so a later request can show the dialog again.
     */
    public static void _exitApp() {
        // 종료 대화 상자를 보여 준다.
        if (!mExitConfirmDialogShowed) {
            mExitConfirmDialogShowed = true;

            AlertDialog.Builder confirmExitDialog = new AlertDialog.Builder(mActivity);
            confirmExitDialog.setMessage("프로그램을 끝내시겠습니까?");
            // With cancel turned off, the back key and taps outside cannot dismiss the dialog, so
            // one of the two buttons below always clears the flag.
            confirmExitDialog.setCancelable(false);
            confirmExitDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.finish();
                    mExitConfirmDialogShowed = false;
                }
            });

            confirmExitDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mExitConfirmDialogShowed = false;
                }
            });

            AlertDialog alert = confirmExitDialog.create();
            alert.show();
        }
    }

    /**
     * Returns the package name. If the lookup throws, for example before init has stored an
     * Activity, the placeholder is returned.
     */
    public static String getApplicationID() {
        String s = "UnknownID";

        try {
            s = mActivity.getPackageName();
        } catch(Exception e) {
        }

        return s;
    }

    /**
     * Reads versionName for this package on each call, with no caching. If the package lookup
     * throws, the placeholder string is returned instead.
     */
    public static String getAppVersion() {
        PackageManager m = mActivity.getPackageManager();
        String s = "Unknown Version";

        try {
            PackageInfo p = m.getPackageInfo(mActivity.getPackageName(), 0);
            s = p.versionName;
        } catch(Exception e) {
        }

        return s;
    }

    /**
     * Reads ANDROID_ID once and caches it. If the lookup throws, the fallback string is cached
     * instead and returned from then on.
     */
    public static String getDeviceID() {
        if (mDeviceID == null) {
            try {
                mDeviceID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                mDeviceID = "UNKNOWN1234";
            }
        }

        return mDeviceID;
    }

    /**
     * Takes the country of the default Locale on the first call. Later changes to the default
     * Locale are not seen, because the value is cached.
     */
    public static String getCountryCode() {
        if (mCountryCode == null) {
            try {
                mCountryCode = Locale.getDefault().getCountry();
            } catch (Exception e) {
                mCountryCode = "UNWN";
            }
        }

        return mCountryCode;
    }

    /**
     * The path is worked out from the dbname of the first call and cached, and later calls return
     * it without reading their argument. If that first lookup throws, an empty string is cached
     * instead.
     */
    public static String getDatabasePath(String dbname) {
        if (mDatabasePath == null) {
            try {
                mDatabasePath = mActivity.getDatabasePath(dbname).getAbsolutePath();
            } catch (Exception e) {
                mDatabasePath = "";
            }
        }

        return mDatabasePath;
    }

    /**
     * Built fresh from Build fields on each call, so it needs no init; getDeviceName works the
     * same way.
     */
    public static String getOSName() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * Posts a VIEW intent for the URL. If parsing or startActivity fails, for example when no app
     * handles the scheme, the exception is dropped and nothing opens.
     */
    public static void openURL(String url) {
        final String _url = url;
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    Uri uri = Uri.parse(_url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(i);
                } catch (Exception e) {
                }
            }
        });
    }

    public static void openStore(String appid, int target) {
        final String _appid = appid;
        final int targetStore = target;
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (targetStore == kAndroidTargetStoreGoogle) {
                        Uri marketUri = Uri.parse("market://details?id=" + _appid);
                        Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
                        mActivity.startActivity(i);
                    } else if (targetStore == kAndroidTargetStoreNaver) {
                        Uri marketUri = Uri.parse("appstore://store?packageName=" + _appid);
                        Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
                        mActivity.startActivity(i);
                    } else if (targetStore == kAndroidTargetStoreTStore) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                        intent.setAction("COLLAB_ACTION");
                        // getBytes() with no charset encodes the path, such as
                        // PRODUCT_VIEW/com.example.game/0, in the platform default charset.
                        intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + _appid + "/0").getBytes());
                        intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                        mActivity.startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds the same URIs as openStore for the Google and Naver targets. Only the TStore path
     * differs, by gaining a trailing /REVIEW segment.
     */
    public static void gotoReview(String appid, int target) {
        final String _appid = appid;
        final int targetStore = target;
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (targetStore == kAndroidTargetStoreGoogle) {
                        Uri marketUri = Uri.parse("market://details?id=" + _appid);
                        Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
                        mActivity.startActivity(i);
                    } else if (targetStore == kAndroidTargetStoreNaver) {
                        Uri marketUri = Uri.parse("appstore://store?packageName=" + _appid);
                        Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
                        mActivity.startActivity(i);
                    } else if (targetStore == kAndroidTargetStoreTStore) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                        intent.setAction("COLLAB_ACTION");
                        intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + _appid + "/0/REVIEW").getBytes());
                        intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                        mActivity.startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Tries the page ID through the fb: scheme first. If startActivity throws because nothing
     * takes that URI, it opens the web page by page name instead, and a failure of both is
     * dropped.
     */
    public static void gotoFacebookPage(String pageid, String pagename) {
        final String pageId = pageid;
        final String pageName = pagename;
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageName)));
                    } catch (Exception e1) {
                    }
                }
            }
        });
    }

    public static void openMail(String to, String cc, String title, String message) {
        final String _to = to;
        final String _cc = cc;
        final String _title = title;
        final String _message = message;
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    String tolist[] = _to.split(",");
                    intent.putExtra(Intent.EXTRA_EMAIL, tolist);
                    // An empty cc adds no CC extra at all, rather than a list holding one empty
                    // string.
                    if (_cc.length() > 0) {
                        String cclist[] = _cc.split(",");
                        intent.putExtra(Intent.EXTRA_CC, cclist);
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, _title);
                    intent.putExtra(Intent.EXTRA_TEXT, _message);
                    intent.setType("text/html");
                    // The chooser lets the user pick which app sends the message.
                    mActivity.startActivity(Intent.createChooser(intent, "E-Mail"));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Reserves a slot, creates the WebView over the GL view on the handler thread, and returns the
     * slot ID once the view is stored. webViewImplRef is only passed back into the native
     * callbacks. For example, with slots [A, null, C] it reserves 1, and with [A, B] it appends
     * and reserves 2.
     */
    public static int createSystemWebView(final long webViewImplRef) {
        int currentRefID = -1;
        for(int i = 0 ; i < mSystemWebViewList.size(); i++) {
            if (mSystemWebViewList.get(i) == null) {
                currentRefID = i;
                break;
            }
        }
        if (currentRefID == -1) {
            currentRefID = mSystemWebViewList.size();
            // Appending null reserves the index, so it stays in range when the runnable calls set
            // on it.
            mSystemWebViewList.add(null);
        }

        final int useRefID = currentRefID;
        // Written on the handler thread and read by the waiting thread. AtomicBoolean makes that
        // write visible across the two threads.
        final AtomicBoolean failed = new AtomicBoolean(false);
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    WebView webView = new WebView(mActivity);
                    // 0xffffff has a zero alpha byte, so this colour is fully transparent. After
                    // the wait, setSystemWebViewBackgroundColor posts opaque white.
                    webView.setBackgroundColor(0xffffff);

                    // Assumes the GL view sits directly in a FrameLayout. If it does not, the cast
                    // throws and creation is marked as failed.
                    FrameLayout layout = (FrameLayout)mGLSurfaceView.getParent();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    webView.setLayoutParams(params);
                    layout.addView(webView);

                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setFocusable(false);

                    // Storing the view releases the waiting loop. The client set just below is
                    // still in place before any loadUrl the caller posts, because those runnables
                    // queue behind this one on the same handler.
                    mSystemWebViewList.set(useRefID, webView);
                    webView.setWebViewClient(new WebViewClient() {
                        // Returning true keeps the WebView from loading the URL itself. The store
                        // prefixes are stripped and the rest goes to openStore:
                        // "google:com.example.app" loses 7 characters and becomes appid
                        // "com.example.app", and naver: loses 6.
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.startsWith("market:")) {
                                try {
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)));
                                    return true;
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                            if (url.startsWith("google:")) {
                                String appid = url.substring(7);
                                openStore(appid, kAndroidTargetStoreGoogle);
                                return true;
                            } else if (url.startsWith("tstore:")) {
                                openStore(url.substring(7), kAndroidTargetStoreTStore);
                                return true;
                            } else if (url.startsWith("naver:")) {
                                openStore(url.substring(6), kAndroidTargetStoreNaver);
                                return true;
                            }
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                        public void onPageFinished(WebView view, String url) {
                            // useRefID and the view are passed so the GL-thread callback can skip
                            // notifying native code once removeSystemWebView has cleared the slot.
                            webViewDidFinishLoad(useRefID, view, webViewImplRef);
                            ObravanHelper.printLog("> ########### onPageFinished ############ ");
                        }
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // Runs on the UI thread, and the report to native code is queued to
                            // the GL thread.
                            webViewDidStartLoad(useRefID, view, webViewImplRef);
                            ObravanHelper.printLog("> ########### onPageStarted ############ ");
                        }
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            webViewDidFailLoadWithError(useRefID, view, webViewImplRef, errorCode, description);
                            ObravanHelper.printLog("> ########### onReceivedError ############ ");
                        }
                    });
                } catch (Exception e) {
                    failed.set(true);
                }
                // Logged whether creation succeeded or failed.
                ObravanHelper.printLog("#### Create System WebView [Created] ####");
            }
        });

        ObravanHelper.printLog("#### Create System WebView [Wait] ####");
        // Blocks the calling thread until the posted runnable stores the WebView in this slot,
        // polling every 100 ms. If this is called on the handler's own thread, the runnable can
        // never run and the loop never ends. If the runnable throws before the store at the set
        // call, the slot stays null, the loop ends and -1 is returned, an ID that every
        // setSystemWebView* call ignores.
        while(mSystemWebViewList.get(useRefID) == null && !failed.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        ObravanHelper.printLog("#### Create System WebView [Checked] ####");
        // After a failure the reserved slot stays null, so a later call can reuse it.
        if (mSystemWebViewList.get(useRefID) == null)
            return -1;
        setSystemWebViewBackgroundColor(useRefID, Color.WHITE);
        ObravanHelper.printLog("#### Create System WebView [Done] ####");

        return useRefID;
    }

    /**
     * Each setSystemWebView* method checks only that the ID is in range. It reads the view from
     * the slot on the calling thread and posts the change to the handler thread, so changes apply
     * in the order they were posted.
     */
    public static void setSystemWebViewBackgroundColor(int webviewID, int color) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            final int _color = color;
            mHandler.post(new Runnable() {
                public void run() {
                    webView.setBackgroundColor(_color);
                }
            });
        }
    }

    /**
     * Out-of-range IDs are ignored. On the handler thread the view loses its client, stops
     * loading, leaves its parent and is destroyed. If the slot was already empty, the posted
     * runnable finds null and does nothing.
     */
    public static void removeSystemWebView(int webviewID) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            // The slot is cleared at once on the calling thread, so the GL-thread callbacks stop
            // and the ID can be reused before the view is detached and destroyed on the handler
            // thread.
            mSystemWebViewList.set(webviewID, null);
            ObravanHelper.printLog("#### System WebView Removed ####");

            mHandler.post(new Runnable() {
                public void run() {
                    if (webView != null) {
                        webView.setWebViewClient(null);
                        webView.stopLoading();

                        FrameLayout layout = (FrameLayout)webView.getParent();
                        layout.removeView(webView);
                        webView.destroy();
                    }
                }
            });
        }
    }

    public static void setSystemWebViewLoadUrl(int webviewID, String url) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            final String url2 = url;

            ObravanHelper.printLog("#### System WebView LoadUrl ####");
            mHandler.post(new Runnable() {
                public void run() {
                    webView.loadUrl(url2);
                }
            });
        }
    }

    /**
     * Posts the script to loadUrl and returns an empty string at once. No result from the page
     * comes back through this return value.
     */
    public static String setSystemWebViewJavaScript(int webviewID, String script) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            final String script2 = script;

            ObravanHelper.printLog("#### System WebView JavaScript ####");
            mHandler.post(new Runnable() {
                public void run() {
                    webView.loadUrl(script2);
                }
            });
        }
        return "";
    }

    /**
     * Loads html as UTF-8 text/html, with baseUrl used to resolve relative links. The history URL
     * argument is passed as null.
     */
    public static void setSystemWebViewLoadHTMLString(int webviewID, String html, String baseUrl) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            final String html2 = html;
            final String baseUrl2 = baseUrl;

            ObravanHelper.printLog("#### System WebView LoadHTML ####");
            mHandler.post(new Runnable() {
                public void run() {
                    webView.loadDataWithBaseURL(baseUrl2, html2, "text/html", "UTF-8", null);
                }
            });
        }
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so the hidden view takes no space in its parent's
     * layout.
     */
    public static void setSystemWebViewVisible(int webviewID, boolean visible) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            final boolean visible2 = visible;
            ObravanHelper.printLog("#### System WebView [Visible:"+visible2+"] ####");
            mHandler.post(new Runnable() {
                public void run() {
                    if (visible2) {
                        webView.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Keeps the current left and top and moves the right and bottom edges, truncating the sums.
     * For example, left 10 and width 200.7 give right (int)210.7 = 210. It calls layout directly
     * rather than changing the layout params.
     */
    public static void setSystemWebViewSize(int webviewID, float width, float height) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            final float width2 = width;
            final float height2 = height;
            mHandler.post(new Runnable() {
                public void run() {
                    webView.layout(webView.getLeft(), webView.getTop(), (int)(webView.getLeft() + width2), (int)(webView.getTop() + height2));
                }
            });
        }
    }

    /**
     * Moves the view while keeping its current pixel width and height. For example, a view 300
     * wide moved to x 50.9 spans 50 to (int)350.9 = 350.
     */
    public static void setSystemWebViewPosition(int webviewID, float x, float y) {
        if (webviewID >= 0 && webviewID < mSystemWebViewList.size()) {
            final WebView webView = mSystemWebViewList.get(webviewID);
            final float x2 = x;
            final float y2 = y;
            mHandler.post(new Runnable() {
                public void run() {
                    int width = webView.getRight() - webView.getLeft();
                    int height = webView.getBottom() - webView.getTop();
                    webView.layout((int)(x2), (int)(y2), (int)(x2 + width), (int)(y2 + height));
                }
            });
        }
    }

    /**
     * Called by the WebViewClient on the UI thread. Exceptions from queueEvent, such as when
     * mGLSurfaceView is still null, are dropped.
     */
    public static void webViewDidStartLoad(int viewID, final WebView view, long pEBWebView) {
        try {
            final int viewID2 = viewID;
            final long pEBWebView2 = pEBWebView;
            // Native callbacks run on the GL thread through queueEvent. Checking that the slot
            // still holds this view there drops events for a view removed in the meantime, even
            // when a new view has reused the slot, so pEBWebView is not used after removal.
            mGLSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    if (mSystemWebViewList.get(viewID2) == view)
                        nativeWebViewDidStartLoad(pEBWebView2);
                }
            });
        } catch(Exception e) {
        }
    }

    /**
     * Does the same hand-off as webViewDidStartLoad, for the page-finished event.
     */
    public static void webViewDidFinishLoad(int viewID, final WebView view, long pEBWebView) {
        try {
            final int viewID2 = viewID;
            final long pEBWebView2 = pEBWebView;
            mGLSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    if (mSystemWebViewList.get(viewID2) == view)
                        nativeWebViewDidFinishLoad(pEBWebView2);
                }
            });
        } catch(Exception e) {
        }
    }

    /**
     * Does the same hand-off. errorNo and mesg are the WebViewClient error code and description,
     * passed unchanged to native code.
     */
    public static void webViewDidFailLoadWithError(int viewID, final WebView view, long pEBWebView, int errorNo, String mesg) {
        try {
            final int viewID2 = viewID;
            final long pEBWebView2 = pEBWebView;
            final int errorNo2 = errorNo;
            final String mesg2 = mesg;
            mGLSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    if (mSystemWebViewList.get(viewID2) == view)
                        nativeWebViewDidFailLoadWithError(pEBWebView2, errorNo2, mesg2);
                }
            });
        } catch(Exception e) {
        }
    }

    /**
     * The bodies come from a native library that must be loaded before these are called, or the
     * JVM throws UnsatisfiedLinkError. Each one receives the webViewImplRef that was given to
     * createSystemWebView.
     */
    public static native void nativeWebViewDidStartLoad(long pEBWebView);
    public static native void nativeWebViewDidFinishLoad(long pEBWebView);
    public static native void nativeWebViewDidFailLoadWithError(long pEBWebView, int errorNo, String mesg);
}
