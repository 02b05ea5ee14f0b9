/*
 * Keeps the user's library as one JSON array in shared preferences under a single key. Only
 * getSavedBooks and saveBooks touch storage. The other methods take a list and return a changed
 * copy, which the caller must save itself.
 */
package com.alteno.curriculum.nnxyy.feature.dcjh.repository

import com.alteno.curriculum.nnxyy.feature.dcjh.bean.LibraryBook
import com.alteno.curriculum.nnxyy.util.SpUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** My library, stored as JSON through SpUtils. Every change returns a new list. */
object LibraryBookRepository {
    private const val KEY_MY_BOOKS = "my_library_books"
    private val gson = Gson()

    fun getSavedBooks(): List<LibraryBook> {
        val json = SpUtils.getString(KEY_MY_BOOKS, "")
        // When nothing is stored yet, the empty default comes back and gives an empty list without
        // parsing.
        if (json.isEmpty()) return emptyList()
        return gson.fromJson(json, object : TypeToken<List<LibraryBook>>() {}.type)
    }

    fun saveBooks(books: List<LibraryBook>) {
        SpUtils.putString(KEY_MY_BOOKS, gson.toJson(books))
    }

    fun containsBook(books: List<LibraryBook>, classId: String): Boolean = books.any { it.classId == classId }

    fun addBook(books: List<LibraryBook>, book: LibraryBook): List<LibraryBook> = books + book.copy(inLibrary = true)

    /**
     * Every book is rewritten with isLearning set only where the classId matches, so the previous
     * learning book is cleared in the same pass.
     */
    fun switchLearning(books: List<LibraryBook>, book: LibraryBook): List<LibraryBook> =
        books.map { it.copy(isLearning = it.classId == book.classId) }

    /**
     * Example: 10 learned, 0 today and 90 remaining, plus 4, give 14, 4 and 86; remainingDays is
     * not changed.
     */
    fun updateLearningProgress(books: List<LibraryBook>, classId: String, learnedToday: Int): List<LibraryBook> =
        books.map {
            if (it.classId != classId) it
            else it.copy(
                learnedWords = it.learnedWords + learnedToday,
                todayWords = it.todayWords + learnedToday,
                remainingWords = it.remainingWords - learnedToday
            )
        }

    fun resetTodayProgress(books: List<LibraryBook>): List<LibraryBook> = books.map { it.copy(todayWords = 0) }
}
