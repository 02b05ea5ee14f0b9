/*
 * Binds LibraryBook rows for both library tabs. The tab number is fixed when the adapter is made
 * and decides the action label and whether the learning button shows. Clicks only pass the row's
 * book to the two callbacks, so adding, removing and switching happen in the caller, which then
 * hands a new list to setBooks.
 */
package com.alteno.curriculum.nnxyy.feature.dcjh.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alteno.curriculum.nnxyy.R
import com.alteno.curriculum.nnxyy.feature.dcjh.bean.LibraryBook
import kotlinx.android.synthetic.main.item_library_book.view.*

/** Tab 0: all books, the button adds. Tab 1: my books, the button removes; another switches learning. */
class LibraryBookAdapter(
    private val tab: Int,
    private val onActionClick: (LibraryBook) -> Unit,
    private val onLearningClick: (LibraryBook) -> Unit
) : RecyclerView.Adapter<LibraryBookAdapter.ViewHolder>() {
    private var books: MutableList<LibraryBook> = mutableListOf()

    // Keeps the caller's list itself, not a copy, and redraws every row, because there is no finer
    // change notification.
    fun setBooks(list: MutableList<LibraryBook>) {
        books = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = books.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_library_book, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = books[position]
        with(holder.itemView) {
            tv_book_title.text = book.title
            // wordNum is already text, so "100" and 5 give 100词 · 5课.
            tv_book_count.text = "${book.wordNum}词 · ${book.courseNum}课"
            tv_book_progress.text =
                "已学${book.learnedWords} 今日${book.todayWords} 剩余${book.remainingWords}词 ${book.remainingDays}天"
            // On tab 1 the label always reads remove. On tab 0 it shows whether the book is
            // already added, but the click still reaches onActionClick either way.
            tv_book_action.text = if (tab == 1) "移除" else if (book.inLibrary) "已加入" else "加入书库"
            tv_book_action.setOnClickListener { onActionClick(book) }
            tv_book_learning.visibility = if (tab == 1) View.VISIBLE else View.GONE
            tv_book_learning.text = if (book.isLearning) "学习中" else "学习"
            tv_book_learning.setOnClickListener { onLearningClick(book) }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
