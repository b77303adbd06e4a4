/*
 * Shows the app's label and installed version name, both read from PackageManager, with a back
 * button that finishes the activity.
 */
package com.dorromex.zhsm.my

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.R

//关于我们
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.appname).text = applicationInfo.loadLabel(packageManager).toString()
        // A null versionName falls back to an empty string, leaving only the prefix.
        findViewById<TextView>(R.id.version).text = "版本 " + (packageManager.getPackageInfo(packageName, 0).versionName ?: "")
    }
}
