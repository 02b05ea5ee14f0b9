/*
 * One catalogue entry from getBookList; its childList, which may be null, holds its books.
 */
package com.alteno.curriculum.nnxyy.feature.dcjh.bean

data class LessonBean(val childList: List<Child>?) {
    data class Child(val classId: String, val title: String, val wordNum: String, val courseNum: Int)
}
