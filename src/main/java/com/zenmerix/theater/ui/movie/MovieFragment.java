/*
 * The movie tab: a paged video list with the category tabs the list endpoint returns, pull to
 * refresh, the movie_grid ads and a search dialog with recent browse. Requests run on one
 * background executor and their results are posted back through the main-thread handler; a
 * generation counter drops list responses of a superseded refresh or a destroyed view.
 */
package com.zenmerix.theater.ui.movie;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.AdsApi;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.Advertisement;
import com.zenmerix.theater.data.model.Video;
import com.zenmerix.theater.data.repository.VideoRepository;
import com.zenmerix.theater.ui.shop.ProductDetailActivity;
import com.zenmerix.theater.util.Constants;
import com.zenmerix.theater.util.RecentBrowseStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Everything here lives within one view lifetime. onCreateView builds the executor and starts the
 * loads, each background result returns via mainHandler and checks the view is still there, and
 * onDestroyView invalidates pending work. The video and category lists are fields of the fragment,
 * so a recreated view shows the old entries until its refresh replaces them.
 */
public class MovieFragment extends Fragment {

    /**
     * This page size is sent with every list and search request; the search dialog only ever shows
     * the first page of this size.
     */
    private static final int PER_PAGE = 20;
    /** The admin screen calls movie_grid the 10-slot ad grid, laid out in rows of 5. */
    private static final int AD_LIMIT = 10;
    /**
     * With weight-1 cells, 10 ads fill two rows of five equal columns.
     */
    private static final int AD_COLUMNS = 5;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;
    private LinearLayout categoryLayout;
    private GridLayout adGrid;
    private VideoAdapter adapter;
    /**
     * Kept so onDestroyView can dismiss an open dialog; each showSearchDialog call overwrites it.
     */
    private BottomSheetDialog searchDialog;

    private final List<Video> videos = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();
    /** Null means no filter, which is the "全部" tab. */
    private String selectedCategory = null;
    /**
     * The next page to fetch, set to page + 1 after each successful load and reset to 1 on a
     * refresh.
     */
    private int currentPage = 1;
    /**
     * Stops the scroll listener from queuing the same page twice. It is cleared by the matching
     * response, or on view destruction.
     */
    private boolean pageLoadInFlight = false;
    /**
     * Derived from page < pages on each success; once it is false, only a refresh turns it back
     * on.
     */
    private boolean hasMore = true;
    // Bumped on every refresh and on view destruction so stale responses are ignored
    private int requestGeneration = 0;

    private final VideoRepository repository = new VideoRepository();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so ads, pages and searches run one at a time in the order they were
     * submitted.
     */
    private ExecutorService ioExecutor;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_movie, container, false);
        recyclerView = v.findViewById(R.id.recycler_videos);
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        emptyText = v.findViewById(R.id.text_empty);
        categoryLayout = v.findViewById(R.id.layout_video_categories);
        adGrid = v.findViewById(R.id.layout_movie_ad_grid);
        adGrid.setColumnCount(AD_COLUMNS);
        v.findViewById(R.id.btn_movie_search).setOnClickListener(view -> showSearchDialog());

        // onDestroyView shuts the executor down and nulls it, so a recreated view needs a fresh
        // one; a live executor is reused.
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            ioExecutor = Executors.newSingleThreadExecutor();
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        // The adapter holds the same videos list that the loaders change, so a change only appears
        // after a notify call.
        adapter = new VideoAdapter(videos, this::openVideo, this::shareVideo);
        recyclerView.setAdapter(adapter);
        // Draws the 全部 tab at once, and on a recreated view also the categories kept from before.
        renderCategoryTabs();

        // A pull reloads both the ads and page 1 of the current category.
        swipeRefresh.setOnRefreshListener(() -> {
            loadAds();
            loadVideos(true);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // With 40 videos loaded, reaching position 34 fetches the next page.
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Fires when the last visible position is within 6 of the end. onScrolled runs
                // often, so the in-flight and hasMore checks are what prevent repeat requests.
                if (lastVisible >= adapter.getItemCount() - 6 && !pageLoadInFlight && hasMore) {
                    loadVideos(false);
                }
            }
        });

        // setRefreshing called from code does not fire the refresh listener, so the first loads
        // are started explicitly below.
        swipeRefresh.setRefreshing(true);
        loadAds();
        loadVideos(true);
        return v;
    }

    /** The tab is added once and then hidden and shown, so ads an admin published meanwhile load here. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the ads are reloaded when the tab is shown again; the video list is left as it is.
        if (!hidden) loadAds();
    }

    /**
     * A refresh restarts at page 1 and replaces the list, while a paging call appends the next
     * page of the selected category.
     */
    private void loadVideos(boolean isRefresh) {
        // After onDestroyView the executor is null, so a late call does nothing.
        if (ioExecutor == null || ioExecutor.isShutdown()) return;
        // Paging is refused while a load runs or once the last page is reached. A refresh always
        // goes through, even over an in-flight load, which it then makes stale.
        if (!isRefresh && (pageLoadInFlight || !hasMore)) return;
        if (isRefresh) {
            // For example, switching tabs while page 2 loads moves the generation from 3 to 4, so
            // the page-2 reply tagged 3 is thrown away.
            requestGeneration++;
            currentPage = 1;
            hasMore = true;
        }
        int generation = requestGeneration;
        int page = isRefresh ? 1 : currentPage;
        // Page and category are captured now, so a tab switch during the request does not change
        // how this response is applied.
        String category = selectedCategory;
        pageLoadInFlight = true;

        ioExecutor.execute(() -> {
            VideoRepository.Result<List<Video>> result =
                    repository.getVideos(page, PER_PAGE, category, null);
            mainHandler.post(() -> {
                // A stale reply returns before it touches pageLoadInFlight, which now belongs to
                // the newer request.
                if (generation != requestGeneration || recyclerView == null) return;
                pageLoadInFlight = false;
                swipeRefresh.setRefreshing(false);
                // On failure the list, page and hasMore stay unchanged. A failed refresh therefore
                // keeps the old list on screen, and scrolling again retries the same page.
                if (!result.isSuccess()) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), result.error, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (isRefresh) videos.clear();
                videos.addAll(result.data);
                adapter.notifyDataSetChanged();
                // For example, page 2 of 3 leaves hasMore true and currentPage at 3, while page 3
                // of 3 ends paging.
                hasMore = page < result.pages;
                currentPage = page + 1;
                // The unfiltered list names every category; a filtered one only fills an empty strip.
                if (result.categories != null && (category == null || categories.isEmpty())) {
                    categories.clear();
                    categories.addAll(result.categories);
                    renderCategoryTabs();
                }
                emptyText.setText(R.string.no_videos);
                emptyText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    private void renderCategoryTabs() {
        // Reads the layout and the context, both of which are gone after onDestroyView.
        if (categoryLayout == null || getContext() == null) return;
        categoryLayout.removeAllViews();
        categoryLayout.addView(categoryTab("全部", selectedCategory == null, null));
        for (String category : categories) {
            // Empty names get no tab, so they can never become the filter.
            if (TextUtils.isEmpty(category)) continue;
            categoryLayout.addView(categoryTab(category, category.equals(selectedCategory), category));
        }
    }

    private TextView categoryTab(String label, boolean selected, @Nullable String category) {
        TextView tab = new TextView(getContext());
        tab.setText(label);
        tab.setTextSize(16);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.setTextColor(getResources().getColor(selected ? R.color.primary_dark : R.color.text_primary));
        tab.setPaintFlags(selected ? tab.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                : tab.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        // Sizes go through dp, so the 10 dp padding and the 38 dp height scale with screen
        // density.
        tab.setPadding(dp(10), 0, dp(10), 0);
        // Captures the tab's category, null for 全部, which selectCategory compares with the current
        // filter.
        tab.setOnClickListener(v -> selectCategory(category));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
        lp.setMargins(0, 0, dp(6), 0);
        tab.setLayoutParams(lp);
        return tab;
    }

    /** Picking the selected tab again only reloads when the list is empty (a retry). */
    private void selectCategory(@Nullable String category) {
        // Handles null on either side; for example, tapping 全部 while selectedCategory is null
        // counts as the same tab.
        boolean same = category == null ? selectedCategory == null : category.equals(selectedCategory);
        if (same && !videos.isEmpty()) return;
        selectedCategory = category;
        renderCategoryTabs();
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
        loadVideos(true);
    }

    private void loadAds() {
        if (ioExecutor == null || ioExecutor.isShutdown()) return;
        ioExecutor.execute(() -> {
            // Stays null when the reply is not 2xx or has no body, and renderAds then hides the
            // grid.
            List<Advertisement> ads = null;
            try {
                Response<AdsApi.AdListResponse> response =
                        ApiClient.getAdsApi().getAds("movie_grid").execute();
                if (response.isSuccessful() && response.body() != null) {
                    ads = response.body().getAds();
                }
            } catch (Exception ignored) {
                // 广告加载失败时保留原有广告位。
                return;
            }
            List<Advertisement> loaded = ads;
            mainHandler.post(() -> renderAds(loaded));
        });
    }

    private void renderAds(@Nullable List<Advertisement> ads) {
        // The post may arrive after onDestroyView, when adGrid is already null.
        if (adGrid == null || getContext() == null) return;
        adGrid.removeAllViews();
        // At most AD_LIMIT cells; for example, 13 ads show the first 10 in the order the server
        // sent them.
        int count = ads == null ? 0 : Math.min(ads.size(), AD_LIMIT);
        for (int i = 0; i < count; i++) {
            Advertisement ad = ads.get(i);
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundResource(R.drawable.bg_ad_slot);
            image.setContentDescription(ad.getTitle());
            // Each listener captures its own ad; a missing link makes the tap do nothing.
            image.setOnClickListener(v -> openAdLink(ad.getLinkUrl()));
            // Glide.with(this) ties the load to the fragment's lifecycle, and a failed load shows
            // the placeholder.
            Glide.with(this)
                    .load(ad.getImageUrl())
                    .placeholder(R.drawable.ic_placeholder_video)
                    .error(R.drawable.ic_placeholder_video)
                    .centerCrop()
                    .into(image);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // A width of 0 with column weight 1 lets GridLayout split each row evenly across the
            // five columns.
            params.width = 0;
            params.height = dp(64);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            adGrid.addView(image, params);
        }
        // An empty or failed list takes the grid out of the layout rather than leaving a blank
        // gap.
        adGrid.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void openAdLink(String url) {
        if (url == null || url.trim().isEmpty() || getContext() == null) return;
        try {
            // A URL that no app can open throws here, and the catch turns that into a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (Exception e) {
            Toast.makeText(getContext(), "无法打开广告链接", Toast.LENGTH_SHORT).show();
        }
    }

    private void openVideo(Video video) {
        // Null-guarded overload feeding the id-and-title version, which recent-browse entries call
        // directly.
        if (video != null) openVideo(video.getId(), video.getTitle());
    }

    private void openVideo(int id, String title) {
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), VideoPlayActivity.class);
        // The id uses the shared Constants key, while the title uses the literal video_title key.
        intent.putExtra(Constants.EXTRA_VIDEO_ID, id);
        intent.putExtra("video_title", title);
        startActivity(intent);
    }

    private void shareVideo(Video video) {
        if (getContext() == null || video == null) return;
        // For example, a title Foo with URL u gives 《Foo》 u, and without a URL just 《Foo》.
        String text = "《" + video.getTitle() + "》";
        if (!TextUtils.isEmpty(video.getVideoUrl())) text += " " + video.getVideoUrl();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, video.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, "分享影片"));
    }

    /** Builds a new dialog on each call, so the recent list is always read fresh. */
    private void showSearchDialog() {
        if (getContext() == null) return;
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        // Only the newest dialog is remembered, so it is the one dismissed on view destruction.
        searchDialog = dialog;
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_movie_search, null);
        EditText input = content.findViewById(R.id.edit_dialog_movie_search);
        RecyclerView resultList = content.findViewById(R.id.recycler_dialog_search_results);
        TextView resultEmpty = content.findViewById(R.id.text_dialog_search_empty);
        RecyclerView recentList = content.findViewById(R.id.recycler_dialog_recent);
        TextView recentEmpty = content.findViewById(R.id.text_dialog_recent_empty);

        List<Video> results = new ArrayList<>();
        SearchResultAdapter resultAdapter = new SearchResultAdapter(results, video -> {
            dialog.dismiss();
            openVideo(video);
        });
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(resultAdapter);
        resultList.setVisibility(View.GONE);
        resultEmpty.setVisibility(View.GONE);

        RecentBrowseAdapter recentAdapter = new RecentBrowseAdapter(item -> {
            dialog.dismiss();
            openRecent(item);
        });
        recentList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recentList.setAdapter(recentAdapter);
        // Read once when the dialog is built, so items added while it is open appear only after it
        // is reopened.
        recentAdapter.submitList(RecentBrowseStore.getItems(getContext()));
        recentEmpty.setText("暂无最近浏览");
        recentEmpty.setVisibility(recentAdapter.getDataCount() == 0 ? View.VISIBLE : View.GONE);
        recentList.setVisibility(recentAdapter.getDataCount() == 0 ? View.GONE : View.VISIBLE);

        // Shared by the search button and the keyboard's search action.
        Runnable search = () -> {
            String q = input.getText().toString().trim();
            // Whitespace-only input trims to empty and is refused with a toast, without sending a
            // request.
            if (q.isEmpty()) {
                Toast.makeText(getContext(), "请输入影片名称", Toast.LENGTH_SHORT).show();
                return;
            }
            if (ioExecutor == null || ioExecutor.isShutdown()) return;
            ioExecutor.execute(() -> {
                // Always page 1 with no category, so a search ignores the selected tab and never
                // pages further.
                VideoRepository.Result<List<Video>> result = repository.getVideos(1, PER_PAGE, null, q);
                mainHandler.post(() -> {
                    // There is no generation check here; a closed dialog is the only reason to
                    // drop a reply. Two quick searches are therefore both applied, in the order
                    // the single executor ran them.
                    if (!dialog.isShowing()) return;
                    if (!result.isSuccess()) {
                        Toast.makeText(dialog.getContext(), result.error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    results.clear();
                    results.addAll(result.data);
                    resultAdapter.notifyDataSetChanged();
                    resultList.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
                    // The query is captured per search, so the empty message names the text that
                    // was actually searched.
                    resultEmpty.setText("没有找到“" + q + "”相关的影片");
                    resultEmpty.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                });
            });
        };
        content.findViewById(R.id.btn_dialog_search_action).setOnClickListener(v -> search.run());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search.run();
            return true;
        });
        // Empties the input and the results but leaves the recent list untouched.
        content.findViewById(R.id.btn_dialog_search_clear).setOnClickListener(v -> {
            input.setText("");
            results.clear();
            resultAdapter.notifyDataSetChanged();
            resultList.setVisibility(View.GONE);
            resultEmpty.setVisibility(View.GONE);
        });

        dialog.setContentView(content);
        dialog.show();
    }

    /** Only type "product" opens the product page; every other entry is a video. */
    private void openRecent(RecentBrowseStore.Item item) {
        if (getContext() == null || item == null) return;
        // The constant comes first, so a null type falls through to the video branch.
        if (RecentBrowseStore.TYPE_PRODUCT.equals(item.type)) {
            Intent intent = new Intent(getContext(), ProductDetailActivity.class);
            intent.putExtra(Constants.EXTRA_PRODUCT_ID, item.id);
            startActivity(intent);
        } else {
            openVideo(item.id, item.title);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 38 dp at density 2.75 gives 104.5 + 0.5 = 105
        // px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Replies still queued on mainHandler now fail the generation check. Ads are stopped by
        // the null adGrid instead, and searches by the dismissed dialog.
        requestGeneration++;
        // Reset here because the cancelled request will never clear it, and a recreated view must
        // be able to page.
        pageLoadInFlight = false;
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        }
        if (ioExecutor != null) {
            // Drops queued tasks and interrupts the running one; any reply still posted is caught
            // by the checks in the callbacks.
            ioExecutor.shutdownNow();
            ioExecutor = null;
        }
        // Nulling the views lets the fragment, which outlives its view, release the old hierarchy,
        // and gives the callbacks a null to test.
        recyclerView = null;
        swipeRefresh = null;
        emptyText = null;
        categoryLayout = null;
        adGrid = null;
        adapter = null;
    }

    /** Rows of the search dialog: cover, title, and play count with duration. */
    static class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.Holder> {
        /**
         * Shares the dialog's list, so the dialog must call notifyDataSetChanged after filling it.
         */
        private final List<Video> items;
        private final VideoAdapter.OnVideoClickListener listener;

        SearchResultAdapter(List<Video> items, VideoAdapter.OnVideoClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_movie_search_video, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Video video = items.get(position);
            holder.title.setText(video.getTitle());
            // For example, 12345 views and a 65-second video give 1.2万 次播放 · 01:05.
            holder.meta.setText(video.getViewsFormatted() + " 次播放 · " + video.getDurationFormatted());
            Glide.with(holder.itemView.getContext())
                    .load(video.getCoverUrl())
                    .placeholder(R.drawable.ic_placeholder_video)
                    .error(R.drawable.ic_placeholder_video)
                    .centerCrop()
                    .into(holder.cover);
            holder.itemView.setOnClickListener(v -> listener.onVideoClick(video));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView cover;
            final TextView title;
            final TextView meta;

            Holder(@NonNull View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.img_search_video_cover);
                title = itemView.findViewById(R.id.text_search_video_title);
                meta = itemView.findViewById(R.id.text_search_video_meta);
            }
        }
    }
}
