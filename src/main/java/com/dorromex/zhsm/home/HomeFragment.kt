/*
 * Shows the home layout and turns taps on six of its controls into launches of NatureActivity,
 * each carrying one integer extra. Listeners are attached once the view exists, and onClick routes
 * by view id: the four Buttons send a "subindex" value and the two ImageButtons send a "tabindex"
 * value.
 */
package com.dorromex.zhsm.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.BaseFragment
import com.dorromex.zhsm.nature.NatureActivity

class HomeFragment : BaseFragment() ,View.OnClickListener{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }


    /**
     * requireView() throws if no view exists, but by this callback onCreateView has returned the
     * inflated layout, so all six lookups resolve against it. Every control shares this fragment
     * as its click listener.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<Button>(R.id.nmbox).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fsbox).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.hlbox).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.bzybox).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.mingx).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ziran).setOnClickListener(this)

    }

    /**
     * Each launch sets only one of the two keys; for example, tapping nmbox starts NatureActivity
     * with subindex 5 and no tabindex. Ids not listed here fall through with no action.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.nmbox ->
                startActivity(Intent(context, NatureActivity::class.java).putExtra("subindex",5))
            R.id.fsbox ->
                startActivity(Intent(context, NatureActivity::class.java).putExtra("subindex",2))
            R.id.hlbox ->
                startActivity(Intent(context, NatureActivity::class.java).putExtra("subindex",3))
            R.id.bzybox ->
                startActivity(Intent(context, NatureActivity::class.java).putExtra("subindex",4))
            R.id.mingx ->
                startActivity(Intent(context, NatureActivity::class.java).putExtra("tabindex",1))
            R.id.ziran ->
                startActivity(Intent(context, NatureActivity::class.java).putExtra("tabindex",0))

        }
    }

}
