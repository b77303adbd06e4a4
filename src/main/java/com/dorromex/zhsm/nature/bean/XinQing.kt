/*
 * One XinQingAdapter row: a resource id for Glide and its caption.
 */
package com.dorromex.zhsm.nature.bean

class XinQing(var img: Int, var title: String) {}
