/*
 * Signs in through CommentRepository and blocks a commenter added on the StandInServer. It then
 * checks that BlockedCommentersViewModel lists that commenter and reports the row's removal to its
 * listener when unblocked, and that the repository's blocked list is then empty.
 */
package app.options.comments

import yo.host.HostStart
import app.comments.repo.CommentRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonUtil
import stubs.server.StandInServerRule

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BlockedCommentersViewModelTest {
    @get:Rule
    val rule = StandInServerRule()

    @After
    fun tearDown() {
        // the commenter token is kept for the whole process
        CommentRepository().signOut()
    }

    /**
     * idleUntil returns whether the condition came true, so a wait that runs out fails the test
     * here, not at a later assert.
     */
    private fun waitFor(condition: () -> Boolean) = assertTrue(HostStart.idleUntil(condition))

    @Test
    fun unblockedCommenterLeavesTheList() {
        val repository = CommentRepository()
        val signIn = repository.signInWithGoogleToken("annaccess")
        waitFor { signIn.isFinished }
        assertTrue(signIn.isSuccess)
        val bob = rule.server.comments.addCommenter("Bob")
        // The repository holds the signed-in token, not Bob's, so Bob's hex id comes from calling
        // the server's commenter/self handler directly with his token and parsing the body held in
        // the pair's second value.
        val self = JsonUtil.parse(rule.server.comments.handle("commenter/self", emptyMap(), JsonUtil.parse("{\"commenterToken\":\"$bob\"}") as JsonObject).second)
        val bobHex = (self as JsonObject)["commenter"]!!.jsonObject["commenterHex"]!!.jsonPrimitive.content
        assertTrue(repository.requestBlock(bobHex))

        val viewModel = BlockedCommentersViewModel()
        val removed = mutableListOf<Int>()
        viewModel.setListener { if (it.removed) removed.add(it.index) }
        viewModel.initialize(null)
        waitFor { viewModel.commentersState.value?.hasData() == true }
        assertEquals(listOf("Bob"), viewModel.commentersState.value!!.data!!.map { it.name() })

        viewModel.onUnblockClick(0)
        waitFor { removed == listOf(0) }
        assertEquals(emptyList<Any>(), repository.requestBlockedCommenters())
    }
}
