/*
 * Shows a page in a WebView: the "title" extra fills the header and the "url" extra is loaded.
 */
package com.dorromex.zhsm.web

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.R

//网页（协议、条款）
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.webtitle).text = intent.getStringExtra("title")
        val webview = findViewById<WebView>(R.id.webview)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webview.webViewClient = WebViewClient()
        // A missing url extra becomes the string "null" through toString().
        webview.loadUrl(intent.getStringExtra("url").toString())
    }
}
