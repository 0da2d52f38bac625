package com.syvovel.dailysalesrecord.settings

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView

import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.HomeActivity
import com.syvovel.dailysalesrecord.R

// このクラスは、ListViewから言語を選択するアクティビティです。
class LanguageActivity : BaseActivity(R.layout.activity_language) {

    override fun finish() {
        super.finish()
    }

    // Closes this screen when the back button is pushed.
    fun goBack(view: View) {
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // back button programmatically
        val ibBack = findViewById<ImageButton>(R.id.ibBack)
        ibBack.setOnClickListener {
            finish()
        }

        // TODO: Is there a better way to localise language names? Surely there is.
        val languageList = arrayOf("English", "عربي", "Español", "हिन्दी", "日本", "Melayu", "ไทย", "Tiếng Việt", "中国人", "Türkçe", "বাংলা", "русский язык", "Macedonian")
        val languageListView = findViewById<ListView>(R.id.languageListView)

        // 「simple＿list＿item＿１」は、idを持たないリスト１つの項目を表すシステムで定義済みのレイアウトです。
        // この例では、TextViewの設定が単純なため、組込みのレイアウトを使用します。
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, languageList)
        languageListView.adapter = arrayAdapter

        // i is the tapped row's position in languageList, and it also indexes languageCodes.
        languageListView.setOnItemClickListener { _, _, i, _ ->
            val selectedItem = arrayAdapter.getItem(i)

            // locale codes in the same order as the language names above
            val languageCodes = arrayOf("en", "ar", "es", "hi", "ja", "ms", "th", "vi", "zh", "tr", "bn", "ru", "mk")

            // Both arrays are read at the same position, so they must keep the same order and
            // length. A name added without a code throws ArrayIndexOutOfBoundsException when
            // tapped.
            LocaleHelper().setLocale(this, languageCodes[i])

            openActivity(HomeActivity::class.java)
        }

    }
}
