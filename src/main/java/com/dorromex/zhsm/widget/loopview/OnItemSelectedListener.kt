/*
 * Index-only selection callback; LoopView.setListener adapts it to the wheel listener.
 */
package com.dorromex.zhsm.widget.loopview

interface OnItemSelectedListener {
    fun onItemSelected(index: Int)
}
