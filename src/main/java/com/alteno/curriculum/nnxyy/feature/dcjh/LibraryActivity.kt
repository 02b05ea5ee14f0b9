/*
 * Shows a two-tab list of word books: tab 0 holds the catalog fetched from the network, and tab 1
 * holds the books the user has saved through LibraryBookRepository. On start, initData resets
 * today's progress at most once per calendar day, loads the saved books, then fetches the catalog.
 * Each catalog entry is merged with any saved progress that has the same classId. Both lists are
 * immutable and are replaced on each change. Every change to myBooks is saved, then updateBookList
 * builds a fresh adapter for whichever list currentTab selects.
 */
package com.alteno.curriculum.nnxyy.feature.dcjh

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.alteno.curriculum.nnxyy.R
import com.alteno.curriculum.nnxyy.feature.base.BaseActivity
import com.alteno.curriculum.nnxyy.feature.dcjh.adapter.LibraryBookAdapter
import com.alteno.curriculum.nnxyy.feature.dcjh.bean.LessonBean
import com.alteno.curriculum.nnxyy.feature.dcjh.bean.LibraryBook
import com.alteno.curriculum.nnxyy.feature.dcjh.repository.LibraryBookRepository
import com.alteno.curriculum.nnxyy.network.RetrofitClient
import com.alteno.curriculum.nnxyy.util.SpUtils
import com.alteno.curriculum.nnxyy.util.StatusBarUtils
import com.alteno.curriculum.nnxyy.util.ToastUtils
import kotlinx.android.synthetic.main.activity_library.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LibraryActivity : BaseActivity() {
    private lateinit var adapter: LibraryBookAdapter
    /**
     * 0 means the all-books tab and 1 means the my-books tab. The adapter callbacks read this
     * field when a row is clicked, so a row action adds on tab 0 and removes on tab 1.
     */
    private var currentTab = 0

    /**
     * The inLibrary flags here are kept in step with myBooks by the add and remove paths, which
     * rewrite the matching entry by classId.
     */
    private var allBooks: List<LibraryBook> = emptyList()
    private var myBooks: List<LibraryBook> = emptyList()

    override val layoutId: Int
        get() = R.layout.activity_library

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.adjustTopPadding(rl_library_top)
        StatusBarUtils.setLightMode(this, true)

        initRecyclerView()
        initClickListeners()
        updateTabUI()
    }

    override fun initData() {
        // The reset is saved before loadMyBooks reads storage, so myBooks starts with today's
        // counts already cleared.
        checkDailyReset()
        // myBooks must be loaded before the catalog is converted, because convertToLibraryBooks
        // looks each child up in myBooks to get its flags and progress.
        loadMyBooks()
        loadAllBooks()
    }

    private fun initRecyclerView() {
        // The adapter takes currentTab by value when it is built, so updateBookList builds a new
        // one whenever the tab or the data changes.
        adapter = LibraryBookAdapter(
            currentTab,
            onActionClick = { book ->
                if (currentTab == 0) addBookToMyLibrary(book)
                else removeBookOrWarn(book)
            },
            onLearningClick = { book ->
                switchLearning(book)
            }
        )

        rv_library_books.layoutManager = LinearLayoutManager(this)
        rv_library_books.adapter = adapter
    }

    private fun initClickListeners() {
        iv_library_back.setOnClickListener { finish() }

        tv_all_books.setOnClickListener {
            switchTab(0)
        }

        tv_my_books.setOnClickListener {
            switchTab(1)
        }
    }

    private fun switchTab(tab: Int) {
        // Tapping the tab that is already active does nothing, so the list is not rebuilt.
        if (currentTab != tab) {
            currentTab = tab
            updateTabUI()
            updateBookList()
        }
    }

    private fun switchLearning(book: LibraryBook) {
        // Only myBooks is changed, saved and redrawn here; allBooks entries keep their isLearning
        // values.
        myBooks = LibraryBookRepository.switchLearning(myBooks, book)
        LibraryBookRepository.saveBooks(myBooks)
        updateBookList()
        ToastUtils.showShort("已切换学习这本书")
    }

    private fun isBookInMyLibrary(classId: String): Boolean =
        LibraryBookRepository.containsBook(myBooks, classId)

    private fun removeBookFromMyLibrary(book: LibraryBook) {
        // Removal matches on classId, so any entry with that id is dropped.
        myBooks = myBooks.filter { it.classId != book.classId }
        LibraryBookRepository.saveBooks(myBooks)

        // 从书库中移除时，更新所有书籍中的状态
        allBooks = allBooks.map {
            if (it.classId == book.classId) it.copy(inLibrary = false) else it
        }
        updateBookList()
        ToastUtils.showShort("已从我的书库中移除")
    }

    private fun removeBookOrWarn(book: LibraryBook) {
        // A book marked isLearning cannot be removed; the user gets a toast and the list stays
        // unchanged.
        if (book.isLearning) {
            ToastUtils.showShort("正在学习的书本不能取消")
            return
        }
        removeBookFromMyLibrary(book)
    }

    private fun updateBookList() {
        val books = if (currentTab == 0) allBooks else myBooks
        adapter = LibraryBookAdapter(
            currentTab,
            onActionClick = { book ->
                if (currentTab == 0) addBookToMyLibrary(book)
                else removeBookOrWarn(book)
            },
            onLearningClick = { book ->
                switchLearning(book)
            }
        )
        rv_library_books.adapter = adapter
        // toMutableList hands the adapter a new list, so the adapter does not share a list object
        // with allBooks or myBooks.
        adapter.setBooks(books.toMutableList())
    }

    private fun updateTabUI() {
        if (currentTab == 0) {
            tab_all_books_indicator.visibility = View.VISIBLE
            tab_my_books_indicator.visibility = View.INVISIBLE
        } else {
            tab_all_books_indicator.visibility = View.INVISIBLE
            tab_my_books_indicator.visibility = View.VISIBLE
        }
    }

    private fun loadAllBooks() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val api = RetrofitClient(1).apiService()
                val result = api.getBookList("nnxyy")
                // If the result code is not 200, or if an exception is thrown, the user only sees
                // a toast; allBooks keeps its previous value and is not redrawn.
                if (result.code == 200) {
                    // A null data field is treated as an empty list, which leaves the catalog tab
                    // empty.
                    val lessonList = result.data ?: emptyList()
                    allBooks = convertToLibraryBooks(lessonList)
                    updateBookList()
                } else {
                    ToastUtils.showShort("加载书库失败: ${result.message}")
                }
            } catch (e: Exception) {
                ToastUtils.showShort("网络错误: ${e.message}")
            }
        }
    }

    private fun checkDailyReset() {
        // 检查是否已经是新的一天，如果是则重置学习进度
        try {
            // The reset depends only on the stored string being different from today's formatted
            // date, so any change of date triggers it.
            val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Calendar.getInstance().time)
            val lastResetDate = SpUtils.getString("last_reset_date", "")

            android.util.Log.d("LibraryActivity", "检查日期变化: 今天=$today, 上次重置=$lastResetDate")

            if (lastResetDate != today) {
                // 新的一天，重置学习进度
                val books = LibraryBookRepository.getSavedBooks()
                if (books.isNotEmpty()) {
                    val resetBooks = LibraryBookRepository.resetTodayProgress(books)
                    LibraryBookRepository.saveBooks(resetBooks)
                    // The date is stored in both branches, so the reset runs at most once per day.
                    // If an exception is thrown before this line, the date stays unstored and the
                    // check runs again on the next open.
                    SpUtils.putString("last_reset_date", today)
                    android.util.Log.d("LibraryActivity", "检测到新的一天，已重置${books.size}本书的今日学习进度")
                } else {
                    // 即使没有书籍需要重置，也要更新重置日期，避免下次重复检查
                    SpUtils.putString("last_reset_date", today)
                    android.util.Log.d("LibraryActivity", "检测到新的一天，但没有书籍需要重置")
                }
            } else {
                android.util.Log.d("LibraryActivity", "日期未变化，无需重置学习进度")
            }
        } catch (e: Exception) {
            android.util.Log.e("LibraryActivity", "检查每日重置时发生错误", e)
        }
    }

    /**
     * Flattens every lesson's childList into one list; a lesson whose childList is null adds
     * nothing. A child that is not saved gets zero progress and its wordNum as remainingWords; for
     * example, "300" gives 300, and text that is not a number gives 0.
     */
    private fun convertToLibraryBooks(lessonList: List<LessonBean>): List<LibraryBook> {
        val result = mutableListOf<LibraryBook>()
        lessonList.forEach { lesson ->
            lesson.childList?.forEach { child ->
                // 从 myBooks 中查找对应的书籍信息
                val existingBook = myBooks.find { it.classId == child.classId }

                result.add(
                    LibraryBook(
                        classId = child.classId,
                        title = child.title,
                        wordNum = child.wordNum,
                        courseNum = child.courseNum,
                        inLibrary = isBookInMyLibrary(child.classId),
                        isLearning = existingBook?.isLearning ?: false,
                        learnedWords = existingBook?.learnedWords ?: 0,
                        todayWords = existingBook?.todayWords ?: 0,
                        remainingWords = existingBook?.remainingWords ?: child.wordNum.toIntOrNull() ?: 0,
                        remainingDays = existingBook?.remainingDays ?: 0
                    )
                )
            }
        }
        return result
    }

    private fun loadMyBooks() {
        myBooks = LibraryBookRepository.getSavedBooks()
    }

    private fun addBookToMyLibrary(book: LibraryBook) {
        // A book that is already saved is ignored, so adding it twice does not create a duplicate.
        if (LibraryBookRepository.containsBook(myBooks, book.classId)) return

        myBooks = LibraryBookRepository.addBook(myBooks, book)
        LibraryBookRepository.saveBooks(myBooks)

        // 同时更新所有书籍列表中对应书籍的状态
        allBooks = allBooks.map {
            if (it.classId == book.classId) it.copy(inLibrary = true) else it
        }

        updateBookList()
        ToastUtils.showShort("已加入书库")
    }

    // 更新学习进度
    fun updateLearningProgress(classId: String, learnedToday: Int) {
        // The repository computes the new progress for classId. The result is saved and the
        // current tab is redrawn, so the catalog tab redraws from allBooks without this change.
        myBooks = LibraryBookRepository.updateLearningProgress(myBooks, classId, learnedToday)
        LibraryBookRepository.saveBooks(myBooks)
        updateBookList()
    }

    // 重置今日学习进度
    fun resetTodayProgress() {
        // Clears today's counts in the same way as the daily reset, but does not change the stored
        // reset date.
        myBooks = LibraryBookRepository.resetTodayProgress(myBooks)
        LibraryBookRepository.saveBooks(myBooks)
        updateBookList()
    }
}
