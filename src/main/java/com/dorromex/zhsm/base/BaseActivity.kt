/*
 * An empty open subclass of AppCompatActivity that other activities can extend.
 */
package com.dorromex.zhsm.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
