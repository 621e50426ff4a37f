/*
 * Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView: the engine's renderer and GL thread are not
 * rebuilt here. queueEvent runs each event on the app's main thread, in place of the GL thread,
 * so the helpers' results still reach the game's native callbacks in order.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable r) {
        mMainHandler.post(r);
    }
}
