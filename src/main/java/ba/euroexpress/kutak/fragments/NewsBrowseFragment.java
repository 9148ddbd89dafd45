/*
 * Shows all news articles in a list and forwards a tapped article to an
 * OnNewsArticleClickListener. The articles are fetched through the async service each time the
 * view is created and reversed from the order the service returns them. They are then copied into
 * news, the list the NewsAdapter reads from. A progress bar stays visible until the request
 * completes.
 */
package ba.euroexpress.kutak.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.adapters.NewsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsBrowseFragment extends Fragment implements AdapterView.OnItemClickListener {
    private final AsyncService bizzareService = ServiceFactory.createAsync();
    /**
     * Shared with the adapter built in onCreateView, so it is filled in place and never
     * reassigned.
     */
    private List<NewsArticle> news = new ArrayList<>();
    private OnNewsArticleClickListener onNewsArticleClickListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_browse, container, false);

        ListView listView = view.findViewById(R.id.component_news_browse_list);
        ProgressBar progressBar = view.findViewById(R.id.component_news_browse_progress);

        // Declared final so the anonymous callback below can call notifyDataSetChanged on it.
        final NewsAdapter adapter = new NewsAdapter(getContext(), R.layout.component_news_view, news);

        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);

        // Articles are loaded on every view creation and replace what news held before, so a view
        // created again shows each article once.
        bizzareService.getAllNewsArticles(new UIAsyncServiceAdapter<List<NewsArticle>>(getActivity()) {
            @Override
            public void onResolveUI(List<NewsArticle> result) {
                // Reversing works on the returned list itself before it is copied, so a result of
                // A, B, C is shown as C, B, A.
                Collections.reverse(result);
                news.clear();
                news.addAll(result);
                adapter.notifyDataSetChanged();
            }

            // The progress bar is hidden whether loading succeeds or fails.
            @Override
            public void onRequestComplete() {
                progressBar.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(onNewsArticleClickListener != null){
            // position indexes news directly because the adapter shows that same list; with no
            // listener set, a tap does nothing.
            onNewsArticleClickListener.onNewsItemClick(news.get(position));
        }
    }

    public void setOnNewsArticleClickListener(OnNewsArticleClickListener onNewsArticleClickListener) {
        this.onNewsArticleClickListener = onNewsArticleClickListener;
    }

    public interface OnNewsArticleClickListener {
        void onNewsItemClick(NewsArticle newsArticle);
    }
}
