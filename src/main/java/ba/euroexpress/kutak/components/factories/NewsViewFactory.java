/*
 * Binds a news article to its list row, reusing a recycled row or inflating a new one. It loads
 * the banner image scaled to fill its box, then sets the title, formatted timestamp and body text.
 * The article is read without a null check, so it must be non-null.
 */
package ba.euroexpress.kutak.components.factories;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.TimestampUtils;

/**
 * Factory for article element
 *
 */
public class NewsViewFactory
{
    public static View create(@NonNull Context context, @Nullable View convertView, final NewsArticle newsArticle)
    {
        final View view;
        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.component_news_view, null);
        } else
            view = convertView;

        final ImageView banner = view.findViewById(R.id.component_news_view_banner);
        final TextView title = view.findViewById(R.id.component_news_view_title);
        final TextView timestamp = view.findViewById(R.id.component_news_view_timestamp);
        final TextView text = view.findViewById(R.id.component_news_view_text);

        // The banner reference is turned into a full URL before it is loaded.
        final String imageUrl = ServiceFactory.getImageLocation(newsArticle.getBanner());

        // fit() waits for the banner view's measured size, and centerCrop() fills that box while
        // trimming any overflow, so banners of any aspect ratio take the same space.
        CredentialManager
                .getCredentialManager()
                .getPicasso()
                .load(imageUrl)
                .fit()
                .centerCrop()
                .into(banner);

        title.setText(newsArticle.getTitle());
        // The article uses TimestampUtils' convertTimestamp, whereas the event and ticket rows use
        // the short format.
        timestamp.setText(TimestampUtils.convertTimestamp(newsArticle.getTimestamp()));
        text.setText(newsArticle.getText());

        return view;
    }
}
