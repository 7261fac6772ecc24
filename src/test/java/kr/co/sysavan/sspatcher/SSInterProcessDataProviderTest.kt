/*
 * Checks SSInterProcessDataProvider through Android's ContentResolver under Robolectric. Values
 * stored with setSharedValue come back both by a direct read and as rows under the ss_keyvalue_v1
 * path. Files are served only when they were registered with setSharedFile. An app with the same
 * signer that serves the provider is not consulted by queryAll, queryByKey or IsTestMode.
 */
package kr.co.sysavan.sspatcher

import android.database.Cursor
import android.net.Uri
import kr.co.sysavan.pinkfongid.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class SSInterProcessDataProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Addresses the provider at the authority "<package>.ssipdp" and passes no projection,
     * selection or sort order.
     */
    private fun query(packageName: String, path: String) = context.contentResolver.query(
        Uri.parse("content://$packageName.ssipdp/$path"), null, null, null, null)

    /**
     * Reads column 0 as the key and column 1 as the value until moveToNext fails, and closes the
     * cursor through use; a repeated key keeps its last value.
     */
    private fun Cursor.toMap() = use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toMap() }

    @Test
    fun providerServesTheSharedValuesAllOrByKey() {
        SSInterProcessDataProvider.setSharedValue(context, "a", "1")
        SSInterProcessDataProvider.setSharedValue(context, SSTestMode.SHAREDDATA_KEY_TEST_MODE, "true")
        assertEquals("1", SSInterProcessDataProvider.getSharedValue(context, "a"))
        // The full path lists every stored pair, and the test-mode entry is expected under the
        // name TESTMODE.testmode.
        assertEquals(mapOf("a" to "1", "TESTMODE.testmode" to "true"), query(context.packageName, "ss_keyvalue_v1")!!.toMap())
        // A key appended to the path narrows the rows to that one key.
        assertEquals(mapOf("a" to "1"), query(context.packageName, "ss_keyvalue_v1/a")!!.toMap())
        // A path the provider does not know gives a null cursor, not an empty one.
        assertNull(query(context.packageName, "ss_other"))
    }

    @Test
    fun onlyFilesRegisteredAsSharedCanBeOpened() {
        val shared = File(context.filesDir, "shared.txt").apply { writeText("hello") }
        File(context.filesDir, "private.txt").writeText("secret")
        val uri = SSInterProcessDataProvider.setSharedFile(context, shared)
        assertEquals("hello", context.contentResolver.openInputStream(uri)!!.reader().use { it.readText() })

        // Only the file name in the URI is swapped, and private.txt exists on disk, so the throw
        // below comes from it not being registered.
        val guessed = Uri.parse(uri.toString().replace("shared.txt", "private.txt"))
        assertThrows(FileNotFoundException::class.java) { context.contentResolver.openInputStream(guessed) }
    }

    @Test
    fun appsWhoseSignatureIsNotListedAreNotAskedEvenWithTheSameSigner() {
        TestDevice.signThisApp()
        val sister = TestDevice.OtherApp("org.example.sister", TestDevice.SIGNER)
        // The sister app serves the same provider implementation under its own package name, with
        // both actions declared.
        sister.serve("ssipdp", SSInterProcessDataProvider.SSContentProviderImpl(),
            "kr.co.sysavan.action.SSIPDP", "kr.co.sysavan.action.SSTESTMODE")
        SSInterProcessDataProvider.setSharedValue(sister, SSTestMode.SHAREDDATA_KEY_TEST_MODE, "true")
        // Queried directly at its own authority, the sister app answers with the value it holds.
        assertEquals("true", query(sister.packageName, "ss_keyvalue_v1/TESTMODE.testmode")!!.toMap()["TESTMODE.testmode"])

        // The sister app has the same signer and answers direct queries, yet queryAll and
        // queryByKey from this app return nothing from it.
        assertTrue(SSInterProcessDataProvider.queryAll(context).isEmpty())
        assertTrue(SSInterProcessDataProvider.queryByKey(context, SSTestMode.SHAREDDATA_KEY_TEST_MODE).isEmpty())
        SSTestMode.clearCache()
        assertFalse(SSTestMode.IsTestMode(context))
    }
}
