/*
 * Runs one connection attempt to a CgiCamera and lets cancel() abort it from another call. The
 * private execute() sets the static busy flag, stores the camera in session and calls connect().
 * It then returns -26 if cancel() cleared session in the meantime. It returns null if the
 * SessionState reports done, and the public execute() then turns that into a disconnect and -2.
 * Otherwise it returns the connect result, and an errorCode of 0 keeps the camera in backend.
 */
package com.zenlavik.camera.cgi;

import android.content.Context;

import com.zenlavik.camera.CameraBackend;
import com.zenlavik.camera.CameraControl;
import com.zenlavik.camera.CameraOperation;

import java.util.HashMap;

public class SessionController extends CameraOperation
{
    /**
     * Static, so it is shared by every SessionController instance.
     */
    private static boolean busy = false;

    static protected boolean isBusy() {
        return busy;
    }

    private CameraBackend session;

    @Override
    public HashMap<String, Object> execute(Context context, String ip, boolean async)
    {
        SessionState state = new SessionState();
        CameraBackend camera = new CgiCamera(context, state);
        HashMap<String, Object> result = execute(state, camera, ip, async);
        if ( result == null )
        {
            // 連線過程發生問題，先斷開連線再回傳'-2'
            if ( camera != null ) camera.disconnect();

            result = errorResult(-2);
        }

        return result;
    }

    private HashMap<String, Object> execute(SessionState state, CameraBackend camera, String ip, boolean async)
    {
        HashMap<String, Object> result;

        // 檢查是否能執行
        if ( !CameraControl.isBusy() ) {
            result = errorResult(-7);
            return result;
        } else {
            busy = true;
        }

        // 設定本物件的camera
        session = camera;

        result = camera.connect(ip, async);
        // cancel() nulls session before it disconnects, so a null value here after connect()
        // returns means the attempt was cancelled.
        if ( session == null )
        {
            // connect()沒執行完就被cancel()搶先執行，直接回傳'-26'
            result = errorResult(-26);
        }
        else if ( state.done )
        {
            // 連線過程發生問題
            result = null;
        }
        else
        {
            // equals(0) compares against a boxed Integer, so only an Integer errorCode of 0 keeps
            // the camera.
            if ( result.get("errorCode").equals(0) ) {
                // 連線成功，保留camera
                backend = camera;
            }
        }

        // 恢復本物件的能執行狀態
        busy = false;

        // 不再需要camera
        session = null;

        return result;
    }

    @Override
    protected HashMap<String, Object> cancel()
    {
        HashMap<String, Object> result;

        if ( session != null )
        {
            CameraBackend cg = session;

            // 清除session，讓execute()得知已被取消
            session = null;

            result = cg.disconnect();
        }
        else
        {
            // session = null 代表沒有進行中的物件，不需關閉，直接回傳'-3'
            result = errorResult(-3);
        }

        return result;
    }
}
