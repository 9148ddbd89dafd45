/*
 * Feeds NewsArticle entries to a list view, with each row built or refreshed by NewsViewFactory
 * from the recycled view and its article.
 */
package ba.euroexpress.kutak.components.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.components.factories.NewsViewFactory;

import java.util.List;

public class NewsAdapter extends ArrayAdapter<NewsArticle> {

    private Context context;

    public NewsAdapter(Context context, int resource, List<NewsArticle> objects) {
        // The layout resource is passed through to ArrayAdapter unchanged.
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return NewsViewFactory.create(context, convertView, getItem(position));
    }
}
