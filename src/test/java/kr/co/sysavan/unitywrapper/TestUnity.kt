package kr.co.sysavan.unitywrapper

import android.app.Activity
import android.content.Intent
import com.unity3d.player.UnityPlayer
import kr.co.sysavan.pinkfongid.TestDevice
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Unity's and the device's part around the wrapper, for the tests and the example. */
object TestUnity {
    /** [call] starts PIDWrapperActivity from [unity]; the device brings it up. */
    fun wrapper(unity: Activity, call: (Activity) -> Unit): ActivityController<PIDWrapperActivity> {
        call(unity)
        shadowOf(unity).nextStartedActivity
        val intent = shadowOf(unity).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(PIDWrapperActivity::class.java, intent).setup()
    }

    /** [call] signs in through PIDWrapperActivity (its [requestCode]); the browser follows the login page. */
    fun signIn(requestCode: Int, call: (Activity) -> Unit) {
        lateinit var wrapper: ActivityController<PIDWrapperActivity>
        lateinit var asked: Intent
        val result = TestDevice.signInFlow(requestCode = requestCode) { unity ->
            wrapper = wrapper(unity, call)
            TestDevice.waitFor { shadowOf(unity).peekNextStartedActivityForResult() != null }
            asked = shadowOf(unity).peekNextStartedActivityForResult().intent
        }
        shadowOf(wrapper.get()).receiveResult(asked, result.resultCode, result.resultData)
    }

    /** Waits for the game object's next message, checks its method and identifier, and gives its value. */
    fun answer(method: String, identifier: String): Any {
        val payload = JSONObject(next(method))
        assertEquals(identifier, payload.getString("identifier"))
        return JSONTokener(payload.getString("value")).nextValue()
    }

    fun next(method: String): String {
        TestDevice.waitFor { UnityPlayer.messages.isNotEmpty() }
        val sent = UnityPlayer.messages.removeAt(0)
        assertEquals("PinkfongID" to method, sent.gameObject to sent.method)
        return sent.message
    }
}
