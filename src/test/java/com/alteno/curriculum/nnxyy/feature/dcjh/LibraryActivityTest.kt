/*
 * Robolectric tests for the library screen. They run against StubServer on its fixed port, or with
 * no server so that loading fails with a network error. Each test saves a library through
 * LibraryBookRepository, starts LibraryActivity with launch and clicks row views. It then checks
 * toasts, row text and what was saved. The feedback tests use waitUntil too, because network
 * results come back on the main looper.
 */
package com.alteno.curriculum.nnxyy.feature.dcjh

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alteno.curriculum.nnxyy.R
import com.alteno.curriculum.nnxyy.feature.dcjh.bean.LibraryBook
import com.alteno.curriculum.nnxyy.feature.dcjh.repository.LibraryBookRepository
import com.alteno.curriculum.nnxyy.util.AppUtils
import com.alteno.curriculum.nnxyy.util.SpUtils
import kotlinx.android.synthetic.main.activity_library.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.File

/** Runs the main looper until [done]: network results come back on it. */
fun waitUntil(done: () -> Boolean) {
    // 200 rounds with 25 ms sleeps give about five seconds before the test fails. The looper is
    // idled before each check so results already posted are handled first.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class LibraryActivityTest {
    private var server: StubServer? = null

    @Before
    fun setUp() {
        // Set before anything else, because tests call the repository and SpUtils before any
        // activity exists.
        AppUtils.app = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        // Each StubServer binds the same port when it is created, so it must be stopped or the
        // next test cannot create its own.
        server?.stop()
    }

    /**
     * A saved book whose id is also its title, with 100 words, 5 lessons, 10 learned, 90 remaining
     * and 9 days; only the learning flag and today's count vary.
     */
    private fun book(classId: String, learning: Boolean = false, today: Int = 0) =
        LibraryBook(classId, classId, "100", 5, true, learning, 10, today, 90, 9)

    /** Starts the stub server (none for null), then the screen, and waits for the catalogue or a toast. */
    private fun launch(stub: StubServer? = StubServer()): LibraryActivity {
        // The server starts before the activity, so it is already listening when the catalogue is
        // requested.
        server = stub?.start()
        val activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        // A toast also ends the wait, so error cases return with an empty list instead of timing
        // out.
        waitUntil { activity.rv_library_books.adapter!!.itemCount > 0 || ShadowToast.getLatestToast() != null }
        return activity
    }

    /** Saves [books], starts the screen and opens the my-books tab. */
    private fun myBooksTab(vararg books: LibraryBook): LibraryActivity {
        // Saved first, because the expected rows show this library when the screen opens.
        LibraryBookRepository.saveBooks(books.toList())
        return launch().apply { tv_my_books.performClick() }
    }

    private fun LibraryActivity.row(position: Int, id: Int): TextView {
        // A measure and a 1000×2000 layout make the RecyclerView create its row views. position is
        // a child index, so it equals the adapter position only while the list is unscrolled.
        rv_library_books.measure(0, 0)
        rv_library_books.layout(0, 0, 1000, 2000)
        return rv_library_books.getChildAt(position).findViewById(id)
    }

    private fun saved() = LibraryBookRepository.getSavedBooks()

    @Test
    fun openResetsTodayProgressOncePerDay() {
        LibraryBookRepository.saveBooks(listOf(book("p3a", today = 5)))
        // An old last-reset date makes this start the first one of a new day.
        SpUtils.putString("last_reset_date", "2000-01-01")
        // With no server the catalogue fails, and the network error toast ends the wait.
        val activity = launch(null)
        // A top padding larger than the bottom one shows that the status bar height was added; the
        // next line checks that dark icons are on.
        assertTrue(activity.rl_library_top.paddingTop > activity.rl_library_top.paddingBottom)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误: "))
        // The saved today count of 5 has been reset to 0 and stored.
        assertEquals(0, saved()[0].todayWords)

        // Today's date is stored, so a second start the same day resets nothing.
        LibraryBookRepository.saveBooks(listOf(book("p3a", today = 5)))
        launch(null)
        assertEquals(5, saved()[0].todayWords)
    }

    @Test
    fun catalogueFlattensLessonsAndMergesSavedProgress() {
        LibraryBookRepository.saveBooks(listOf(book("p3b")))
        val activity = launch()
        // Three rows come from the catalogue even though only one book is saved.
        assertEquals(3, activity.rv_library_books.adapter!!.itemCount)
        // Row 1 is p3b, the saved book, so it reads as added and shows the saved 10, 0, 90 and 9.
        // Row 0 is not saved, so its learned, today and day counts are 0.
        assertEquals("已加入", activity.row(1, R.id.tv_book_action).text)
        assertEquals("已学10 今日0 剩余90词 9天", activity.row(1, R.id.tv_book_progress).text)
        assertEquals("已学0 今日0 剩余120词 0天", activity.row(0, R.id.tv_book_progress).text)
    }

    @Test
    fun catalogueErrorCodeShowsItsMessage() {
        // A data file with no entry for this app makes the server reply with code 404 and a
        // message. The screen shows that message after its own prefix.
        launch(StubServer(File.createTempFile("books", ".json").apply { writeText("{}") }))
        assertEquals("加载书库失败: no books for app nnxyy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tabsSwitchListAndIndicator() {
        // With one saved book, the my-books tab swaps the indicators and lists only that book.
        val activity = myBooksTab(book("j7a"))
        assertEquals(View.INVISIBLE, activity.tab_all_books_indicator.visibility)
        assertEquals(View.VISIBLE, activity.tab_my_books_indicator.visibility)
        assertEquals(1, activity.rv_library_books.adapter!!.itemCount)
    }

    @Test
    fun addBookStoresAndMarksItOnce() {
        val activity = launch()
        // The first click on p3a adds it and shows a toast. The second click finds it already
        // added, so nothing more is saved and, as the toast count of 1 shows, no toast appears.
        activity.row(0, R.id.tv_book_action).performClick()
        assertEquals("已加入书库", ShadowToast.getTextOfLatestToast())
        assertEquals("已加入", activity.row(0, R.id.tv_book_action).text)
        activity.row(0, R.id.tv_book_action).performClick()
        assertEquals(listOf("p3a"), saved().filter { it.inLibrary }.map { it.classId })
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun removeBookUnlessItIsBeingLearned() {
        // p3a is being learned, so removing it is refused with a toast and it stays. p3b is
        // removed, and on the all-books tab it offers adding again.
        val activity = myBooksTab(book("p3a", learning = true), book("p3b"))
        activity.row(0, R.id.tv_book_action).performClick()
        assertEquals("正在学习的书本不能取消", ShadowToast.getTextOfLatestToast())
        activity.row(1, R.id.tv_book_action).performClick()
        assertEquals("已从我的书库中移除", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("p3a"), saved().map { it.classId })
        activity.tv_all_books.performClick()
        assertEquals("加入书库", activity.row(1, R.id.tv_book_action).text)
    }

    @Test
    fun switchLearningLeavesOneLearningBook() {
        val activity = myBooksTab(book("p3a", learning = true), book("p3b"))
        // Tapping p3b's learning button moves the flag from p3a to p3b, both in what is saved and
        // on screen.
        activity.row(1, R.id.tv_book_learning).performClick()
        assertEquals("已切换学习这本书", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(false, true), saved().map { it.isLearning })
        assertEquals("学习中", activity.row(1, R.id.tv_book_learning).text)
    }

    @Test
    fun learningProgressIsUpdatedStoredAndShown() {
        val activity = myBooksTab(book("p3a"), book("p3b"))
        // 4 words on p3b: learned 10 becomes 14, today 0 becomes 4, remaining 90 becomes 86, and
        // days are unchanged. p3a stays at 10 learned.
        activity.updateLearningProgress("p3b", 4)
        assertEquals("已学14 今日4 剩余86词 9天", activity.row(1, R.id.tv_book_progress).text)
        assertEquals(listOf(10, 14), saved().map { it.learnedWords })
        // The reset clears only today's count, keeps 14 learned, and saves the result.
        activity.resetTodayProgress()
        assertEquals("已学14 今日0 剩余86词 9天", activity.row(1, R.id.tv_book_progress).text)
        assertEquals(0, saved()[1].todayWords)
    }

    @Test
    fun backClosesTheScreen() {
        val activity = launch(null)
        // This needs no server; the back icon finishes the activity.
        activity.iv_library_back.performClick()
        assertTrue(activity.isFinishing)
    }
}
