/*
 * Shows the privacy policy page in a WebView, with an up arrow in the action bar that closes the
 * screen.
 */
package com.brasara.android.pcmrecorder

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class PrivacyPolicyActivity : AppCompatActivity() {
    private lateinit var _webView : WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        // 左上に“戻る”矢印ボタンを表示させる
        supportActionBar?.title = getString(R.string.settings_privacy)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        _webView = findViewById(R.id.privacy_policy_web_view)
        // Clears the cache so the page is fetched fresh each time it opens.
        _webView.clearCache(true)
        // Both branches currently load the same address.
        if (Locale.JAPAN == Locale.getDefault()) {
            _webView.loadUrl("https://policy.example/app-policy/android/app_policy_pcmrecorder_1_0_0.html")
        }
        else {
            _webView.loadUrl("https://policy.example/app-policy/android/app_policy_pcmrecorder_1_0_0.html")
        }
    }


    /**
     * 画面左上の"戻る"矢印ボタンをタップ時に呼ばれるメソッド
     */
    override fun onSupportNavigateUp(): Boolean {
        // 画面を閉じる（前のアクティビティに戻る）

        finish()
        // finish() has already closed the screen; the super result is only passed back.
        return super.onSupportNavigateUp()
    }
}
