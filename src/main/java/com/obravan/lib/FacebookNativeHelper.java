/*
 * Connects native code to the Facebook Android SDK. Each public entry point posts its work to a
 * Handler created in init, and the matching underscore method starts a Session operation, Graph
 * request, batch or dialog. Results come back through onFB* methods, which queue the matching
 * native call on the GLSurfaceView's render thread. init must run first, on a thread with a
 * Looper, and setGLSurfaceView must run before results arrive. Static busy flags, shared between
 * the starters and their async callbacks, drop a new login, friend, score, request-list or delete
 * call while the previous one is pending.
 */
package com.obravan.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * 페이스북 초기화 및 연동 Helper
 */
public class FacebookNativeHelper {	
	
	// 페이스북 상태
	public static final int kFBStateNot = 0;	/// 접속 종료
	public static final int kFBStateLoggingIn = 1;	/// 접속 중
	public static final int kFBStateLoggedIn = 2;	/// 접속 성공
	public static final int kFBStateLoggedOut = 3;	/// 접속 종료 성공
	/**
	 * Reported both for a failed login and, with error 1, for a publish permission request that
	 * ended with an exception.
	 */
	public static final int kFBStateLoggedFail = 4;	/// 접속 실패
	
	/** Activity Instance */
    private static Activity mActivity = null;
    /** GLSurfaceView Instance */
    private static GLSurfaceView mGLSurfaceView = null;
    /** Handler */
    private static Handler mHandler = null;
    /** Debug Flag */
    private static boolean mDebug = false;
    /** Debug Log Tag */
    private static String mDebugLogTag = "[EBLog]";
    
    /** isRequestingFriends */
    private static boolean isRequestingFriends = false;
    /** isRequestingFriendScores */
    private static boolean isRequestingFriendScores = false;
    /** isRequestingSendScore */
    private static boolean isRequestingSendScore = false;
    /** isLoggingIn */
    private static boolean isLoggingIn = false;
    /** isRequestingRequests */
    private static boolean isRequestingRequests = false;
    /** isDeleteSuccessFlag */
    private static boolean isDeleteSuccessFlag = true;
    /** isRequestingDeleteRequests */
    private static boolean isRequestingDeleteRequests = false;
    /** mDeleteSuccessRequests */
    private static Vector<String> mDeleteSuccessRequests = new Vector<String>();
    
    /** 퍼미션 */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    
    /** isRequestingPublishPermission */
    private static boolean isRequestingPublishPermission = false;
    
    /**
     * Initialize
     * @param activity
     * @param debug
     * @param logTag
     */
    public static void init(Activity activity, boolean debug, String logTag) {
    	mActivity = activity;
    	// The Handler binds to the Looper of the thread calling init, so every posted entry point
    	// runs its underscore method on that thread; calling one of them before init throws
    	// NullPointerException on mHandler.
    	mHandler = new Handler();
    	mDebug = debug;
    	mDebugLogTag = logTag;
    	
    	// Clearing the busy flags here means calls made after init are not dropped because of a
    	// request that an earlier run left marked as pending.
    	isRequestingFriends = false;
    	isRequestingFriendScores = false;
    	isRequestingSendScore = false;
    	isLoggingIn = false;
    	isRequestingRequests = false;
    	isDeleteSuccessFlag = true;
    	isRequestingDeleteRequests = false;
    	
    	isRequestingPublishPermission = false;
    	
    	mDeleteSuccessRequests.clear();
    }
    
    /**
     * GLSurfaceView
     * @param view
     */
    public static void setGLSurfaceView (GLSurfaceView view) {
    	// The onFB* methods queue their native calls on this view; until it is set, their catch
    	// blocks swallow the failure and the result never reaches native code.
    	mGLSurfaceView = view;
    }

    // Facebook Session
    /**
     * isLoggedIn
     * @return boolean
     */
    public static boolean isLoggedIn() {
    	// False when no login has made a session active yet.
    	return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
    }
    
    /**
     * OPEN Facebook Session
     */
    public static void openFacebookSession () {
    	// Returns at once; the session is opened later on the thread that called init.
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_openFacebookSession();
			}
    	});
    }
    
    /**
     * _OPEN Facebook Session
     */
    public static void _openFacebookSession () {
    	// isLoggingIn stays true until the status callback reports a final result, so repeated
    	// calls during a login are ignored; every callback path that reports also clears it.
    	if(!isLoggingIn) {
    		isLoggingIn = true;
    		
    		// Clears a flag left over from an earlier attempt so the first callback of this login
    		// is not taken for a publish-permission result.
    		isRequestingPublishPermission = false;
    		
    		// OPEN
    		FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggingIn, 0, "");
    		// The same callback also receives later state changes of this session, including the
    		// one that follows the publish permission request, which is why it checks
    		// isRequestingPublishPermission first.
    		Session.OpenRequest openRequest = new Session.OpenRequest(mActivity).setCallback(new Session.StatusCallback() {
			    @Override
			    public void call(Session session, SessionState state, Exception exception) {
			    	if(isRequestingPublishPermission) {
			    		Log.i(mDebugLogTag, "> ############# isRequestingPublishPermission ");
			    		
			    		// Request Publish Permission
			    		isLoggingIn = false;
			    		FacebookNativeHelper.onSessionStateChange(session, state, exception, true);
			    		
			    		isRequestingPublishPermission = false;
			    	}
			    	else {
			    		if(state.equals(SessionState.OPENED)) {
			    			
			    			// Request Publish Permission
			    			if(FacebookNativeHelper._requestPublishPermission()) {
			    				// Reached only when publish_actions is already granted or there is
			    				// no active session; otherwise a permission request has started,
			    				// isLoggingIn stays true and nothing is reported until that
			    				// request's state change comes back through this callback.
			    				isLoggingIn = false;
			    				FacebookNativeHelper.onSessionStateChange(session, state, exception, false);
			    			}
			    		}
			    		else if (state.isClosed()) {
			    			// Intermediate states such as OPENING or a token update are not a result.
			    			isLoggingIn = false;
			    			FacebookNativeHelper.onSessionStateChange(session, state, exception, false);
			    		}
			    	}
			    }
			});
    		// Login asks only for read permissions; publish_actions is requested separately once
    		// the session is OPENED.
    		openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
    		openRequest.setPermissions(Arrays.asList("basic_info","email"));
    		// SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
    		// dialog.
    		openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
    		// A fresh Session becomes the active one before opening, so isLoggedIn and all later
    		// requests use it.
    		Session.setActiveSession(
    	            new Session.Builder(mActivity).build()
    	        );
    		Session.getActiveSession().openForRead(openRequest);
    	}
    }
    
    /**
     * OPEN Facebook 콜백
     */
    public static void onSessionStateChange(Session session, SessionState state, Exception exception, boolean isPublishRequest) {
    	// isPublishRequest is true only for the callback that follows a publish permission
    	// request; then the state is ignored and only a non-null exception counts as failure.
    	if(isPublishRequest) {
            if (exception == null) {
            	Log.i(mDebugLogTag, "> ############# is onSessionStateChange : " + state.ordinal());
            	FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedIn, 0, "");
            }
            else {
            	Log.i(mDebugLogTag, "> ############# is onSessionStateChange : exception="+exception.getMessage() + "," + state.ordinal());
            	// Error 1 carries a fixed user-facing message saying that posting scores needs the
            	// publish permission.
            	FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedFail, 1, "점수를 게시하기 위해서\n게시 권한이 필요합니다.");
            }
    	}
    	else {
	    	// The login callback hands on only OPENED and the closed states; any state other than
	    	// OPENED or CLOSED is reported as a login failure. Error is 1 when an exception is
	    	// present, and 0 with "unknown" otherwise.
	    	if (state.equals(SessionState.OPENED)) {
	    		// LoggedIn
	    		FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedIn, 0, "");
	        } else if (state.equals(SessionState.CLOSED)) {
	        	// LoggedOut
	        	FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedOut, 0, "");
	        	
	        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
	        	// LoggedFail
	        	if (exception != null) {
	        		FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedFail, 1, exception.getMessage());
	        	}
	        	else {
	        		FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedFail, 0, "unknown");
	        	}
			} else {
				// LoggedFail
	        	if (exception != null) {
	        		FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedFail, 1, exception.getMessage());
	        	}
	        	else {
	        		FacebookNativeHelper.onFBState(FacebookNativeHelper.kFBStateLoggedFail, 0, "unknown");
	        	}
			}
    	}
    }
    
    /**
     * Publish Permission 요청
     */
    public static void requestPublishPermission() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_requestPublishPermission();
			}
    	});
    }
    
    /**
     * _Publish Permission 요청
     */
    public static boolean _requestPublishPermission() {
    	// Returns true when there is nothing to ask for, meaning no active session or
    	// publish_actions already granted; returns false after starting a permission request,
    	// whose result arrives through the login status callback.
    	boolean isok = true;
    	Session session = Session.getActiveSession();
    	if(session != null) {
    		List<String> permissions = session.getPermissions();
    		if(!isSubsetOf(PERMISSIONS, permissions)) {
    			// Set before the request starts so the status callback routes the resulting state
    			// change to the publish branch of onSessionStateChange.
    			isRequestingPublishPermission = true;
    			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, PERMISSIONS);
    			newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
    			session.requestNewPublishPermissions(newPermissionsRequest);
    			isok = false;
    		}
    	}
    	return isok;
    }
    
    /**
     * subset의 모든 항목이 superset에 포함되는지 확인
     * @param subset
     * @param superset
     * @return
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // Example: subset [publish_actions] against superset [basic_info, email] returns false at
        // the first item; an empty subset returns true.
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logout Facebook Session
     */
    public static void logoutFacebook () {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_logoutFacebook();
			}
    	});
    }
    
    /**
     * _Logout Facebook Session
     */
    public static void _logoutFacebook () {
    	// When the session was opened by _openFacebookSession, the resulting CLOSED state passes
    	// through its status callback and is reported as kFBStateLoggedOut; with no active session
    	// this does nothing.
    	if (Session.getActiveSession() != null)
    		Session.getActiveSession().closeAndClearTokenInformation();
    }
    
    /**
     * requestFriendList
     */
    public static void requestFriendList() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_requestFriendList();
			}
    	});
    }
    
    /**
     * _requestFriendList
     */
    public static void _requestFriendList() {
    	// The flag is cleared at the end of the completion callback on every outcome, so only one
    	// friend list request is in flight and calls made meanwhile are dropped, not queued.
    	if(!isRequestingFriends) {
    		isRequestingFriends = true;	
    		
	    	// The active session is passed without a null or open check.
	    	Request.newMyFriendsRequest(Session.getActiveSession(),
	    			new Request.GraphUserListCallback() {
	    		@Override
	    		public void onCompleted(List<GraphUser> users,
	    				Response response) {
	    			try {
	    				if(response.getError() == null) {    					
	    					// The raw Graph response JSON is forwarded as a string for the native
	    					// side to parse; a missing graph object throws here and is reported
	    					// with code 10000 like any other exception.
	    					FacebookNativeHelper.onFBFriendList(0, "", response.getGraphObject().getInnerJSONObject().toString());    				
	    				}
	    				else if (response.getError()!=null) {
	    					 FacebookNativeHelper.onFBFriendList(response.getError().getErrorCode(), response.getError().getErrorMessage(), "");
	    				}
	    			} catch (Exception e) {
	    				FacebookNativeHelper.onFBFriendList(10000, e.getMessage(), "");
	    			}
	    			isRequestingFriends = false;
	    		}
	    	}).executeAsync();
    	}
    }

    /**
     * requestFriendScores
     */
    public static void requestFriendScores() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_requestFriendScores();
			}
    	});
    }
    
    /**
     * _requestFriendScores
     */
    public static void _requestFriendScores() {
    	
    	// Returns without reporting anything when there is no active session.
    	Session session = Session.getActiveSession();
		if(session != null) {			
			if(!isRequestingFriendScores) {
				isRequestingFriendScores = true;
		    	Bundle params = new Bundle();
		        // Limits each returned score entry to its score and user fields.
		        params.putString("fields", "score,user");
		        
		        Request.Callback callback = new Request.Callback() {
		            @Override
		            public void onCompleted(Response response) {
		                try {
		                	FacebookRequestError error = response.getError();
		                	if (error != null) {
		                		FacebookNativeHelper.onFBFriendScore(error.getErrorCode(), error.getErrorMessage(), "");
		                    } else {
		                    	ObravanHelper.printDebug(response.getGraphObject().getInnerJSONObject().toString());
		                    	FacebookNativeHelper.onFBFriendScore(0, "", response.getGraphObject().getInnerJSONObject().toString());
		                    }
		                } catch (Exception e) {
		                	FacebookNativeHelper.onFBFriendScore(10000, e.getMessage(), "");
		                }
		                isRequestingFriendScores = false;
		            }
		        };
		       
		       // Example: application ID 123 gives the Graph path 123/scores.
		       String appID = Session.getActiveSession().getApplicationId();
		       
		       Request request = new Request(session, appID + "/scores", params, HttpMethod.GET, callback);
		       
		       RequestAsyncTask task = new RequestAsyncTask(request);
		       task.execute();
			}
		}
    }
    
    /**
     * requestUserInfo
     */
    public static void requestUserInfo() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_requestUserInfo();
			}
    	});
    }
    
    /**
     * _requestUserInfo
     */
    public static void _requestUserInfo() {
    	// GetInfo
		if (isLoggedIn()) {
			// Runs only when a session is open, and there is no busy flag, so repeated calls each
			// send a request.
			Request.newMeRequest(Session.getActiveSession(),
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user,
								Response response) {
							try {
								// A null user with no response error falls through both branches
								// and reports nothing.
								if (user != null) {
									FacebookNativeHelper.onFBUserInfo(0, "", user.getId(), user.getName());
								} else {
									// fail
									if (response.getError() != null) {
										 FacebookNativeHelper.onFBUserInfo(response.getError().getErrorCode(), response.getError().getErrorMessage(), "", "");
									}
								}
							} catch (Exception e) {
								FacebookNativeHelper.onFBUserInfo(10000, e.getMessage(), "", "");
							}
						}
			}).executeAsync();
		}
    }

    /**
     * requestUserRequests
     */
    public static void requestUserRequests() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_requestUserRequests();
			}
    	});
    }
    
    /**
     * _requestUserRequests
     */
    public static void _requestUserRequests() {
    	// The flag is checked before the session but set only once a session exists, so a call
    	// without a session leaves later calls free to run.
    	if(!isRequestingRequests) {
	    	Session session = Session.getActiveSession();
			if(session != null) {
				
				isRequestingRequests = true;
				
				String appID = Session.getActiveSession().getApplicationId();
				
				// FQL query for up to 50 app requests sent to the current user (me()) for this
				// app, returning sender, request ID, attached data and creation time.
				String fqlQuery = "SELECT sender_uid, request_id, data, created_time FROM apprequest WHERE app_id=" + appID + " and recipient_uid=me() LIMIT 50";
				Bundle params = new Bundle();
		        params.putString("q", fqlQuery);
		        
		        Request.Callback callback = new Request.Callback() {
		            @Override
		            public void onCompleted(Response response) {
		                try {
		                	FacebookRequestError error = response.getError();
		                	if (error != null) {
		                		FacebookNativeHelper.onFBUserRequests(error.getErrorCode(), error.getErrorMessage(), "");
		                    } else {
		                    	FacebookNativeHelper.onFBUserRequests(0, "", response.getGraphObject().getInnerJSONObject().toString());
		                    }
		                } catch (Exception e) {
		                	FacebookNativeHelper.onFBUserRequests(10000, e.getMessage(), "");
		                }
		                isRequestingRequests = false;
		            }
		        };
		       
		       // FQL runs as a GET on the /fql endpoint with the query in parameter q.
		       Request request = new Request(session, "/fql", params, HttpMethod.GET, callback);
		       
		       RequestAsyncTask task = new RequestAsyncTask(request);
		       task.execute();
			}
		}
    }
    
    /**
     * publishFeed
     * @param link
     * @param picture
     * @param name
     * @param caption
     * @param description
     * @param message
     */
    public static void publishFeed(final String link, final String picture, final String name, final String caption, final String description, final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				_publishFeed(link, picture, name, caption, description, message);
			}
    	});
    }
    
    /**
     * 뉴스피드 게시
     */
    public static void _publishFeed(String link, String picture, String name, String caption, String description, String message) {
		  
    	// No busy flag: each call posts a new feed story, and nothing is reported when there is no
    	// active session.
    	Session session = Session.getActiveSession();
		if(session != null) {			
			
			Bundle params = new Bundle();
	        params.putString("name", name);
	        params.putString("caption", caption);
	        params.putString("description", description);
	        params.putString("message", message);
	        params.putString("link", link);
	        params.putString("picture", picture);
	        
	        Request.Callback callback = new Request.Callback() {
	            @Override
	            public void onCompleted(Response response) {
	                try {
	                	FacebookRequestError error = response.getError();
	                	if (error != null) {
	                		FacebookNativeHelper.onFBNewsFeed(error.getErrorCode(), error.getErrorMessage());
	                    } else {
	                    	FacebookNativeHelper.onFBNewsFeed(0, "");
	                    }
	                } catch (Exception e) {
	                	FacebookNativeHelper.onFBNewsFeed(10000, e.getMessage());
	                }
	            }
	        };
	       
	       // me/feed posts to the logged-in user's own timeline, which needs the publish_actions
	       // permission requested during login.
	       Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);
	       
	       RequestAsyncTask task = new RequestAsyncTask(request);
	       task.execute();
		}
	}
    
    /**
     * sendUserScore
     * @param userFacebookID
     * @param score
     */
    public static void sendUserScore(final String userFacebookID, final int score) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_sendUserScore(userFacebookID, score);
			}
    	});
    	
    }
    
    /**
     * _sendUserScore
     * @param userFacebookID
     * @param score
     */
    public static void _sendUserScore(String userFacebookID, final int score) {
		  
    	// A score sent while another is pending is dropped, not queued; the flag clears in the
    	// callback on every outcome.
    	if(!isRequestingSendScore) {
    		Session session = Session.getActiveSession();
    		if(session != null) {
    			
    			isRequestingSendScore = true;
    			
    			Bundle params = new Bundle();
    	        // Sent as a decimal string, so 1500 becomes "1500".
    	        params.putString("score", Integer.toString(score));
    	        
    	        Request.Callback callback = new Request.Callback() {
    	            @Override
    	            public void onCompleted(Response response) {
    	                try {
    	                	FacebookRequestError error = response.getError();
    	                	if (error != null) {
    	                		// The native side receives the sent score only on success;
    	                		// failures report 0.
    	                		FacebookNativeHelper.onFBSendScore(error.getErrorCode(), error.getErrorMessage(), 0);
    	                    } else {
    	                    	FacebookNativeHelper.onFBSendScore(0, "", score);
    	                    }
    	                } catch (Exception e) {
    	                	FacebookNativeHelper.onFBSendScore(10000, e.getMessage(), 0);
    	                }
    	                isRequestingSendScore = false;
    	            }
    	        };
    	       
    	       // Example: ID 1000 and score 1500 post score=1500 to 1000/scores.
    	       Request request = new Request(session, userFacebookID + "/scores", params, HttpMethod.POST, callback);
    	       
    	       RequestAsyncTask task = new RequestAsyncTask(request);
    	       task.execute();
    		}
    	}
	}
    
    /**
     * sendUserRequest
     * @param userlist
     * @param message
     * @param data
     */
    public static void sendUserRequest(final String userlist, final String message, final String data) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_sendUserRequest(userlist, message, data);
			}
    	});
    }
    
    /**
     * _sendUserRequest
     * @param userlist
     * @param message
     * @param data
     */
    public static void _sendUserRequest(String userlist, String message, String data) {
		  
    	// No busy flag, and nothing is reported when there is no active session.
    	Session session = Session.getActiveSession();
		if(session != null) {
			
			Bundle params = new Bundle();
			params.putString("to", userlist); // comma-separated list of IDs  
			params.putString("message", message);  
			params.putString("data", data);
			
			// frictionless 요청 사용
			params.putString("frictionless", "1");
			
		    // Each dialog completion maps to one onFBSendRequest code: 1000 when the user closes
		    // it, 1001 for any other FacebookException, 0 with the new request ID on success, and
		    // 1002 when it completes without an ID.
		    WebDialog requestsDialog = (
		        new WebDialog.RequestsDialogBuilder(mActivity,
		            Session.getActiveSession(),
		            params)) 
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		                @Override  
		                public void onComplete(Bundle values,
		                    FacebookException error) {
		                	
		                	if (error != null) {
		                		if (error instanceof FacebookOperationCanceledException) {
		                			// User clicked the "x" button
		                			FacebookNativeHelper.onFBSendRequest(1000, "Request cancelled", "");
		                        } else {
		                            // Generic, ex: network error
		                        	FacebookNativeHelper.onFBSendRequest(1001, "Network Error", "");
		                        }
		                	} else {
		                		
		                		final String requestId = values.getString("request");
		                		  
	                            if (requestId != null) {
	                            	FacebookNativeHelper.onFBSendRequest(0, "", requestId);
	                            } else {
	                            	FacebookNativeHelper.onFBSendRequest(1002, "User cancelled", "");
	                            }
		                		
		                	}
		                	
		                }

		      })  
		      .build();
		    
		    requestsDialog.show();
		}
	}
    
    /**
     * deleteUserRequests
     * @param idliststr
     */
    public static void deleteUserRequests(String idliststr) {
    	
    	// Splitting runs on the caller's thread, and idliststr must not be null; "a,b" gives [a,
    	// b], and an empty string gives one empty ID.
    	String[] list = idliststr.split(",");
    	// Copied into a final Vector so the posted Runnable can capture it.
    	final Vector<String> idlist = new Vector<String>();
    	for(int i=0; i<list.length; i++) {
    		idlist.add(list[i]);
    	}
    	
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				_deleteUserRequests(idlist);
			}
    	});
    }
    
    /**
     * _deleteUserRequests
     * @param requests
     */
    public static void _deleteUserRequests(Vector<String> requests) {
    	
    	// Nothing is reported when there is no active session or a delete batch is already
    	// pending, and the IDs of such a dropped call are not kept.
    	Session session = Session.getActiveSession();
    	if(session != null) {
    		    		
    		if(!isRequestingDeleteRequests) {
    		
	    		isRequestingDeleteRequests = true;
	    		
	    		// The success list and flag are shared by all callbacks of one batch, so they are
	    		// reset here, and the busy flag keeps a second batch from resetting them
	    		// mid-flight.
	    		mDeleteSuccessRequests.clear();
	    		
		        isDeleteSuccessFlag = true;    		
				RequestBatch requestBatch = new RequestBatch();
				
				// Each ID becomes its own DELETE request whose callback only records its outcome;
				// the combined result is reported once by the batch callback.
				for(final String requestID : requests) {
					Request.Callback callback = new Request.Callback() {
			            @Override
			            public void onCompleted(Response response) {
			                try {
			                	FacebookRequestError error = response.getError();
			                	if (error != null) {
			                		// One failed item marks the whole batch as failed, but the IDs
			                		// that were deleted are still collected.
			                		isDeleteSuccessFlag = false;
			                    } else {
			                    	
			                    	mDeleteSuccessRequests.add(requestID);
			                    }
			                } catch (Exception e) {
			                	isDeleteSuccessFlag = false;
			                }
			            }
			        };
			        
			        // The request ID itself is the Graph path, sent with no parameters.
			        Request request = new Request(session, requestID, null, HttpMethod.DELETE, callback);
			        requestBatch.add(request);
				}
			       
			    // Runs after every request of the batch has completed; example: deleting a,b,c
			    // where b fails reports error 1 with a list holding a and c.
			    requestBatch.addCallback(new RequestBatch.Callback() {
					@Override
					public void onBatchCompleted(RequestBatch requestBatch) {
						isRequestingDeleteRequests = false;
						
						FacebookNativeHelper.onFBRequestDeleted(isDeleteSuccessFlag ? 0 : 1, "", mDeleteSuccessRequests);
					}
				});
			       
			    requestBatch.executeAsync();
	    	}
    	}
    }
    
    /** 뉴스피드 게시  콜백 */
    public static void onFBNewsFeed (final int error, final String errormessage) {
    	// queueEvent runs the native call on the GL render thread; any exception here, such as
    	// from a view that was never set, is swallowed and the result is dropped.
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBNewsFeed(error, errormessage);
				}
			});
		} catch (Exception e) {

		}
    }
    
    /** 스코어 요청 콜백 */
    public static void onFBFriendScore (final int error, final String errormessage, final String data) {
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBFriendScore(error, errormessage, data);
				}
			});
		} catch (Exception e) {

		}
    } 
    
    /** 친구목록 요청 콜백 */
    public static void onFBFriendList (final int error, final String errormessage, final String data) {
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBFriendList(error, errormessage, data);
				}
			});
		} catch (Exception e) {

		}
    }
    
    /** 사용자 요청 목록 콜백 */
    public static void onFBUserRequests (final int error, final String errormessage, final String data) {
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBUserRequests(error, errormessage, data);
				}
			});
		} catch (Exception e) {

		}
    }
    
    /** 사용자 정보 요청 콜백 */
    public static void onFBUserInfo (final int error, final String errormessage, final String id, final String name) {
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBUserInfo(error, errormessage, id, name);
				}
			});
		} catch (Exception e) {

		}
    }
    
    /** 페이스북 연동상태 변경 콜백 */
    public static void onFBState (final int state, final int error, final String errormessage) {
    	// Login progress, success, logout and failure all reach native code through here as one of
    	// the kFBState values.
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBState(state, error, errormessage);
				}
			});
		} catch (Exception e) {

		}
    }
    
    /** 점수 전송 콜백 */
    public static void onFBSendScore (final int error, final String errorMessage, final int score) {
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBSendScore(error, errorMessage, score);
				}
			});
		} catch (Exception e) {

		}
    }
    
    /** 사용자 요청 콜백 */
    public static void onFBSendRequest (final int error, final String errorMessage, final String requestID) {
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBSendRequest(error, errorMessage, requestID);
				}
			});
		} catch (Exception e) {

		}
    }
    
    /** 요청  삭제 콜백 */
    public static void onFBRequestDeleted (final int error, final String errorMessage, Vector<String> idlist) {
    	
    	// Joined before queueing so the native call gets a fixed string rather than the shared
    	// Vector that the next delete batch clears; [a, b] gives "a,b" and an empty list gives "".
    	final StringBuffer listbuffer = new StringBuffer();
    	for(int i=0; i<idlist.size(); i++) {
    		if(i != 0) {
    			listbuffer.append(",");
    		}
    		listbuffer.append(idlist.get(i));
    	}
    	final String idliststr = listbuffer.toString();
    	try {
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeOnFBRequestDeleted(error, errorMessage, idliststr);
				}
			});
		} catch (Exception e) {

		}
    }
    
    
    /**
     * Implemented in native code through JNI and called only on the GL thread by the matching
     * onFB* method, so the native library must be loaded before the first result arrives.
     */
    public static native void nativeOnFBNewsFeed (int error, String errorMessage);
    public static native void nativeOnFBFriendScore (int error, String errorMessage, String data);
    public static native void nativeOnFBFriendList (int error, String errorMessage, String data);
    public static native void nativeOnFBUserRequests (int error, String errorMessage, String data);
    public static native void nativeOnFBUserInfo (int error, String errorMessage, String id, String name);
    public static native void nativeOnFBState (int state, int error, String errorMessage);
    public static native void nativeOnFBSendScore (int error, String errorMessage, int score);
    public static native void nativeOnFBSendRequest (int error, String errorMessage, String requestID);
    public static native void nativeOnFBRequestDeleted (int error, String errorMessage, String idlist);
}
