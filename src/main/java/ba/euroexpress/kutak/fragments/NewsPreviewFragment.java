/*
 * Shows one news article on its own screen. The article travels in the fragment arguments and is
 * read back in onCreateView, which also sets the root view and the analytics instance that the
 * later steps use, so onCreateView has to run before onResume. On each resume a partial article is
 * fetched in full by id through the async service and the result is displayed, while a complete
 * one is displayed at once. displayArticle hides the progress bar, loads the banner with a
 * placeholder, fills the title, timestamp and body, and logs a select-content analytics event.
 */
package ba.euroexpress.kutak.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class NewsPreviewFragment
        extends Fragment
{
    /**
     * Async service created in the constructor, so every instance, including one the system
     * recreates, has its own service.
     */
    private final AsyncService bizzareService;
    private NewsArticle article;
    private View root;
    private FirebaseAnalytics analytics;

    public NewsPreviewFragment()
    {
        bizzareService = ServiceFactory.createAsync();
    }

    /**
     * The article goes in the arguments, so a fragment recreated by the system through the no-arg
     * constructor has it too.
     */
    public static NewsPreviewFragment create(NewsArticle article)
    {
        NewsPreviewFragment f = new NewsPreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("article", article);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_news_preview, container, false);
        // Reads back the article stored by create under the "article" key, so a recreated fragment
        // still has it.
        article = (NewsArticle) getArguments().getSerializable("article");
        // Without a context the container is returned instead of the inflated view, and analytics
        // is left unset.
        if (getContext() == null) return container;
        analytics = FirebaseAnalytics.getInstance(getContext());
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only the fetched copy is displayed and the field is not replaced, so a partial article
        // is fetched again on every resume.
        if (article.isPartial())
        {
            bizzareService.getNewsArticle(article.getId(), new UIAsyncServiceAdapter<NewsArticle>(getActivity())
            {
                @Override
                public void onResolveUI(NewsArticle result)
                {
                    // Draws into the root view kept from onCreateView.
                    displayArticle(result, root);
                }
            });
        }
        else
        {
            displayArticle(article, root);
        }
    }

    private void displayArticle(NewsArticle article, View root)
    {
        ImageView banner = root.findViewById(R.id.component_news_preview_banner);
        TextView title = root.findViewById(R.id.component_news_preview_title);
        TextView timestamp = root.findViewById(R.id.component_news_preview_timestamp);
        TextView newsText = root.findViewById(R.id.component_news_preview_text);
        ProgressBar progressBar = root.findViewById(R.id.component_news_preview_progress);
        // The spinner is hidden once content is about to be shown, whichever path led here.
        progressBar.setVisibility(View.GONE);

        // Load image into frame
        String imageLocation = ServiceFactory.getImageLocation(article.getBanner());
        Drawable placeholder = AppCompatResources.getDrawable(getContext(), R.drawable.ic_placeholder);
        // If the placeholder drawable cannot be resolved, the method returns here, so title,
        // timestamp, text and the analytics event are all skipped.
        if (placeholder == null) return;
        CredentialManager.getCredentialManager().getPicasso()
                .load(imageLocation)
                .fit()
                .centerCrop()
                .placeholder(placeholder)
                .into(banner);

        title.setText(article.getTitle());
        timestamp.setText(TimestampUtils.convertTimestamp(article.getTimestamp()));

        newsText.setText(article.getText());

        Bundle bundle = new Bundle();
        // The title serves as both item id and item name, and the content type is fixed to "news".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, article.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, article.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "news");

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
