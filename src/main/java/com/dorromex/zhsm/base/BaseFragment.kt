/*
 * An empty open subclass of Fragment that other fragments can extend.
 */
package com.dorromex.zhsm.base

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
