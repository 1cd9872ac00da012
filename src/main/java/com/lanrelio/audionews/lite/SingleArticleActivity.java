package com.lanrelio.audionews.lite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.lanrelio.audionews.library.AudioNewsActivity;
import com.lanrelio.audionews.library.article.ArticleActivity;
import com.lanrelio.audionews.library.db.INewsArticle;

/**
 * One article on its own screen (phones): the article the main screen sends under
 * "article_index", spoken in the language under "article_lang".
 */
public class SingleArticleActivity extends ArticleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.single_article);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_container);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The article fragment has its views once the activity has started, so a stored body can be
     * drawn at once; the article is shown from here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        INewsArticle article = intent.getParcelableExtra("article_index");
        displayArticle(article, intent.getStringExtra("article_lang"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_article, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The main screen shows the article's new body and marks too.
     */
    @Override
    protected void onArticleDataChanged() {
        Intent intent = new Intent(AudioNewsActivity.ACTION_UPDATE_ARTICLE);
        intent.putExtra("article_index", mArticle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
