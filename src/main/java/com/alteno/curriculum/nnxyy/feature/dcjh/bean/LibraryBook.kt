/*
 * A book row: catalogue fields, the library and learning flags, and word progress counts, stored
 * as JSON.
 */
package com.alteno.curriculum.nnxyy.feature.dcjh.bean

data class LibraryBook(
    val classId: String,
    val title: String,
    val wordNum: String,
    val courseNum: Int,
    val inLibrary: Boolean,
    val isLearning: Boolean,
    val learnedWords: Int,
    val todayWords: Int,
    val remainingWords: Int,
    val remainingDays: Int
)
