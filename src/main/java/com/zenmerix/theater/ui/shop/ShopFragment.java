/*
 * Shows a paged two-column product grid, with a category tab strip, a channel tile grid and a
 * rotating announcement line above it. Products and categories are fetched on one background
 * executor through ProductRepository, and each result is posted back through the main-thread
 * handler. A generation counter drops product responses that belong to a superseded refresh or a
 * destroyed view. Picking a category from a tab, a channel tile or the all-channels bottom sheet
 * restarts at page 1, and scrolling near the end of the list fetches the next page. The category
 * panel collapses and expands with an animated height as the list scrolls, and every callback
 * checks view fields because onDestroyView nulls them.
 */
package com.zenmerix.theater.ui.shop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.Category;
import com.zenmerix.theater.data.model.Product;
import com.zenmerix.theater.data.repository.ProductRepository;
import com.zenmerix.theater.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Product, category, selection and paging state live on the fragment and survive view recreation,
 * while view references are bound again in onCreateView and released in onDestroyView.
 */
public class ShopFragment extends Fragment {

    /**
     * The main grid shows at most 9 category tiles plus the all-channels tile, so it fills two
     * rows of 5 exactly; the bottom sheet lays out 4 per row.
     */
    private static final int CHANNEL_COLUMNS = 5;
    private static final int ALL_CHANNEL_COLUMNS = 4;
    private static final int CHANNEL_LIMIT = 9;

    /**
     * Tiles take a color by category index modulo the array length, so with 10 colors the 11th
     * category reuses the first color.
     */
    private static final int[] CHANNEL_COLORS = new int[] {
            0xFFFF8A2A, 0xFF242833, 0xFFFF4F5E, 0xFFFFB13B, 0xFF27C46A,
            0xFF8D5A2B, 0xFF32C766, 0xFF55B7B2, 0xFF9B6B43, 0xFF4D8CFF
    };

    /**
     * Shown one at a time, advancing every 3500 ms and wrapping back to the first entry after the
     * last.
     */
    private static final String[] SHOP_ANNOUNCEMENTS = new String[] {
            "新人下单立享专属优惠，热卖好物限时补货中",
            "邀请好友购买可获得推广奖励，订单越多收益越高",
            "自营精选商品支持快速发货，售后问题在线处理",
            "会员专享商品福利持续更新，记得常来逛逛"
    };

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar pageProgress;
    private TextView emptyText;
    private TextView announcementText;
    private View categoryPanel;
    private ValueAnimator categoryPanelAnimator;
    /**
     * Set when an animation starts rather than when it ends, so it always holds the state the
     * panel is heading toward.
     */
    private boolean categoryPanelHidden = false;
    /**
     * Positive values sum downward scroll while the panel is shown; negative values sum upward
     * scroll while it is hidden.
     */
    private int categoryPanelScrollAccumulator = 0;
    /**
     * Cached panel height in pixels, where 0 means not yet known; it is cleared whenever the panel
     * content is rebuilt.
     */
    private int categoryPanelExpandedHeight = 0;
    private LinearLayout categoryLayout;
    private GridLayout channelGrid;
    private ProductAdapter adapter;

    private final List<Product> products = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();

    /**
     * The next page to request, 1-based; it only advances after a successful response.
     */
    private int currentPage = 1;
    /**
     * Blocks overlapping paging requests; a refresh ignores it and relies on the generation
     * counter instead.
     */
    private boolean pageLoadInFlight = false;
    private boolean hasMore = true;
    /**
     * A null value means no category filter, which is the first tab.
     */
    private Integer selectedCategoryId = null;

    private final ProductRepository repository = new ProductRepository();
    private final Handler mainHandler = new Handler(
            Looper.getMainLooper());
    /**
     * A single thread, so category and product requests run one at a time in the order they were
     * submitted. It is shut down with the view and created again in onCreateView.
     */
    private ExecutorService ioExecutor;
    // Bumped on every refresh and on view destruction so stale responses are ignored
    private int productRequestGeneration = 0;

    private int announcementIndex = 0;
    /**
     * Posts itself again after each run, so one post keeps the ticker going until the callbacks
     * are removed.
     */
    private final Runnable announcementRunnable = new Runnable() {
        @Override
        public void run() {
            showNextAnnouncement();
            mainHandler.postDelayed(this, 3500);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop, container, false);
        recyclerView = v.findViewById(R.id.recycler_products);
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        pageProgress = v.findViewById(R.id.progress_more_products);
        emptyText = v.findViewById(R.id.text_products_empty);
        announcementText = v.findViewById(R.id.text_announcement);
        categoryPanel = v.findViewById(R.id.layout_shop_category_panel);
        categoryLayout = v.findViewById(R.id.layout_categories);
        channelGrid = v.findViewById(R.id.layout_channel_grid);
        setupAnnouncementTicker();
        renderCategoryChips();

        // A recreated view reaches here after onDestroyView has shut the old executor down and set
        // the field to null.
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            ioExecutor = Executors.newSingleThreadExecutor();
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setInitialPrefetchItemCount(6);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // With no item animator, the range notifications in loadProducts update rows without
        // animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setItemViewCacheSize(8);
        // A tapped product opens the detail screen, which receives only the product id under the
        // key product_id.
        adapter = new ProductAdapter(products, product -> {
            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
            intent.putExtra(Constants.EXTRA_PRODUCT_ID, product.getId());
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);

        // A pull-to-refresh reloads categories as well as the first product page;
        // loadProducts(true) resets the paging fields on its own too.
        swipeRefresh.setOnRefreshListener(() -> {
            currentPage = 1;
            hasMore = true;
            loadCategories();
            loadProducts(true);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                updateCategoryPanelForScroll(dy);
                // Paging starts once the last visible position is within 6 of the end: with 40
                // items loaded, reaching position 34 (40 - 6) triggers a load.
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (lastVisible >= adapter.getItemCount() - 6
                        && !pageLoadInFlight && hasMore) {
                    loadProducts(false);
                }
            }
        });

        // The spinner is turned on by hand for the first load because no pull gesture started it.
        swipeRefresh.setRefreshing(true);
        loadCategories();
        loadProducts(true);

        return v;
    }

    private void setupAnnouncementTicker() {
        if (announcementText == null || SHOP_ANNOUNCEMENTS.length == 0) return;
        announcementText.setSelected(true);
        announcementText.setText(SHOP_ANNOUNCEMENTS[0]);
        // Removing first keeps a single ticker chain running when the view is created again.
        mainHandler.removeCallbacks(announcementRunnable);
        mainHandler.postDelayed(announcementRunnable, 3500);
    }

    private void showNextAnnouncement() {
        if (announcementText == null || SHOP_ANNOUNCEMENTS.length == 0) return;
        // The index moves before the fade-out, and the end action reads the field, so with 4
        // entries an index of 3 wraps to 0 and that text appears.
        announcementIndex = (announcementIndex + 1) % SHOP_ANNOUNCEMENTS.length;
        announcementText.animate()
                .alpha(0f)
                .setDuration(150)
                .withEndAction(() -> {
                    // The view may have been destroyed during the 150 ms fade-out.
                    if (announcementText == null) return;
                    announcementText.setText(SHOP_ANNOUNCEMENTS[announcementIndex]);
                    announcementText.animate().alpha(1f).setDuration(150).start();
                })
                .start();
    }

    /**
     * Fetches one page of 20 products for the selected category. A refresh restarts at page 1 and
     * replaces the list, while a paging call appends the next page.
     */
    private void loadProducts(boolean isRefresh) {
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            return;
        }
        // Paging calls are dropped while one is in flight or after the last page. A refresh always
        // proceeds, and its generation bump makes any older response a no-op.
        if (!isRefresh && (pageLoadInFlight || !hasMore)) {
            return;
        }

        if (isRefresh) {
            productRequestGeneration++;
            currentPage = 1;
            hasMore = true;
        }
        // Generation, page and category are captured here so that changes made while the request
        // runs cannot alter what this response applies to.
        int requestGeneration = productRequestGeneration;
        int page = isRefresh ? 1 : currentPage;
        Integer categoryId = selectedCategoryId;
        pageLoadInFlight = true;
        if (!isRefresh && pageProgress != null) {
            pageProgress.setVisibility(View.VISIBLE);
        }

        ioExecutor.execute(() -> {
            ProductRepository.Result<List<Product>> result =
                    repository.getProducts(page, 20, categoryId, null);
            mainHandler.post(() -> {
                // A stale response returns before clearing pageLoadInFlight; the newer request
                // that replaced it clears the flag when it lands.
                if (requestGeneration != productRequestGeneration || recyclerView == null) {
                    return;
                }
                pageLoadInFlight = false;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if (pageProgress != null) pageProgress.setVisibility(View.GONE);
                if (result.isSuccess()) {
                    if (isRefresh) {
                        // The removal is reported before any inserts so the adapter's positions
                        // match the list at each step.
                        int previousCount = products.size();
                        products.clear();
                        if (previousCount > 0) {
                            adapter.notifyItemRangeRemoved(0, previousCount);
                        }
                    }

                    int insertStart = products.size();
                    if (result.data != null) {
                        products.addAll(result.data);
                    }
                    int insertedCount = products.size() - insertStart;
                    if (insertedCount > 0) {
                        adapter.notifyItemRangeInserted(insertStart, insertedCount);
                    }
                    // For example, loading page 3 of a 3-page result sets hasMore to false and
                    // currentPage to 4.
                    hasMore = page < result.pages;
                    currentPage = page + 1;

                    if (emptyText != null) {
                        // The empty message shows only after a successful load returns no products
                        // at all.
                        emptyText.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // The list left by a failed refresh is not the one the request asked for, so
                    // no page is appended to it until a refresh succeeds.
                    if (isRefresh) hasMore = false;
                    if (getContext() != null) {
                        Toast.makeText(getContext(), result.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
    }

    /**
     * On failure the previous categories and chips are left unchanged.
     */
    private void loadCategories() {
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            return;
        }
        ioExecutor.execute(() -> {
            ProductRepository.Result<List<Category>> result = repository.getCategories();
            mainHandler.post(() -> {
                if (categoryLayout == null) return;
                if (result.isSuccess()) {
                    categories.clear();
                    if (result.data != null) {
                        // Only active top-level categories are shown
                        for (Category category : result.data) {
                            // A category with parent id null or 0 counts as top-level; inactive
                            // ones are dropped even at the top level.
                            if (category.isActive()
                                    && (category.getParentId() == null
                                    || category.getParentId() == 0)) {
                                categories.add(category);
                            }
                        }
                    }
                    // This also rebuilds the channel grid, because renderCategoryChips calls
                    // renderChannelGrid.
                    renderCategoryChips();
                }
            });
        });
    }

    /**
     * The strip always starts with the no-filter tab, then shows up to 6 categories. A trailing
     * tab that opens the bottom sheet is added only when more exist, so 8 categories give 1 + 6 +
     * 1 = 8 tabs.
     */
    private void renderCategoryChips() {
        if (categoryLayout == null || getContext() == null) return;
        categoryLayout.removeAllViews();

        categoryLayout.addView(categoryTab("推荐", selectedCategoryId == null,
                v -> selectCategory(null)));

        int maxVisibleTabs = Math.min(categories.size(), 6);
        for (int i = 0; i < maxVisibleTabs; i++) {
            Category category = categories.get(i);
            boolean selected = selectedCategoryId != null
                    && selectedCategoryId == category.getId();
            categoryLayout.addView(categoryTab(category.getName(), selected,
                    v -> selectCategory(category.getId())));
        }

        if (categories.size() > maxVisibleTabs) {
            categoryLayout.addView(categoryTab("更多", false,
                    v -> showAllChannelsSheet()));
        }

        renderChannelGrid();
    }

    /**
     * A selected tab is bold, underlined and uses primary_dark. An unselected tab clears the
     * underline flag and uses text_primary. Each tab is 38 dp tall with a 6 dp gap on its right.
     */
    private TextView categoryTab(String label, boolean selected, View.OnClickListener listener) {
        TextView tab = new TextView(getContext());
        tab.setText(label);
        tab.setTextSize(16);
        tab.setTypeface(Typeface.DEFAULT,
                selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextColor(selected
                ? getResources().getColor(R.color.primary_dark)
                : getResources().getColor(R.color.text_primary));
        tab.setPaintFlags(selected
                ? tab.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG
                : tab.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        tab.setPadding(dp(10), 0, dp(10), 0);
        tab.setOnClickListener(listener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
        lp.setMargins(0, 0, dp(6), 0);
        tab.setLayoutParams(lp);
        return tab;
    }

    /**
     * Shows up to CHANNEL_LIMIT categories as tiles and always appends the all-channels tile, even
     * when there are no categories.
     */
    private void renderChannelGrid() {
        if (channelGrid == null || getContext() == null) return;
        channelGrid.removeAllViews();
        channelGrid.setColumnCount(CHANNEL_COLUMNS);

        int visibleCount = Math.min(categories.size(), CHANNEL_LIMIT);
        for (int i = 0; i < visibleCount; i++) {
            Category category = categories.get(i);
            boolean selected = selectedCategoryId != null
                    && selectedCategoryId == category.getId();
            channelGrid.addView(channelItem(
                    category.getName(),
                    iconForCategory(category.getName(), false),
                    CHANNEL_COLORS[i % CHANNEL_COLORS.length],
                    selected,
                    () -> selectCategory(category.getId()),
                    CHANNEL_COLUMNS));
        }

        channelGrid.addView(channelItem("全部频道",
                R.drawable.ic_channels_grid,
                0xFF4D8CFF,
                false,
                this::showAllChannelsSheet,
                CHANNEL_COLUMNS));

        // The rebuilt grid may be taller or shorter, so the cached panel height has to be measured
        // again.
        resetCategoryPanelHeight();
    }

    /**
     * Clearing the cache forces the next collapse to measure the new content. A hidden panel keeps
     * its zero height and alpha until it is shown again.
     */
    private void resetCategoryPanelHeight() {
        categoryPanelExpandedHeight = 0;
        if (categoryPanel == null || categoryPanelHidden) return;

        ViewGroup.LayoutParams params = categoryPanel.getLayoutParams();
        if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            categoryPanel.setLayoutParams(params);
        }
        categoryPanel.setAlpha(1f);
    }

    /**
     * Returns the cached height if known, then the laid-out height, and otherwise measures the
     * panel. The 130 dp floor applies only to the measured case's return value, and the cache
     * keeps the raw measurement.
     */
    private int resolveCategoryPanelExpandedHeight() {
        if (categoryPanel == null) return 0;
        if (categoryPanelExpandedHeight > 0) return categoryPanelExpandedHeight;
        if (categoryPanel.getHeight() > 0) {
            categoryPanelExpandedHeight = categoryPanel.getHeight();
            return categoryPanelExpandedHeight;
        }

        // Not laid out yet: measure against the available width
        int width = categoryPanel.getWidth();
        if (width <= 0 && categoryPanel.getParent() instanceof View) {
            width = ((View) categoryPanel.getParent()).getWidth();
        }
        // The width is at least 1 px and the height is UNSPECIFIED, so the content reports its
        // full natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(width, 1),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED);
        categoryPanel.measure(widthSpec, heightSpec);
        categoryPanelExpandedHeight = categoryPanel.getMeasuredHeight();
        return Math.max(categoryPanelExpandedHeight, dp(130));
    }

    /**
     * A request that arrives while an animation is running is dropped, not queued. The scroll
     * handler sends it again on later scroll events.
     */
    private void setCategoryPanelHidden(boolean hidden) {
        if (categoryPanel == null || categoryPanelHidden == hidden) return;
        if (categoryPanelAnimator != null && categoryPanelAnimator.isRunning()) {
            return;
        }

        categoryPanelHidden = hidden;
        int expandedHeight = resolveCategoryPanelExpandedHeight();
        int currentHeight = categoryPanel.getLayoutParams().height;
        // A negative height is a WRAP_CONTENT or MATCH_PARENT constant, not pixels, so the start
        // is taken as fully open when hiding and as 0 when showing.
        if (currentHeight < 0) {
            currentHeight = hidden ? expandedHeight : 0;
        }
        int targetHeight = hidden ? 0 : expandedHeight;

        categoryPanel.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(currentHeight, targetHeight);
        categoryPanelAnimator = animator;
        animator.setDuration(180);
        animator.addUpdateListener(animation -> {
            // Frames from an animator that is no longer the current one are ignored, as are frames
            // arriving after the view was released.
            if (categoryPanelAnimator != animation || categoryPanel == null) return;

            int height = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams p = categoryPanel.getLayoutParams();
            p.height = height;
            categoryPanel.setLayoutParams(p);

            // Alpha follows the height ratio: with an expanded height of 300 px, a frame at 150 px
            // gives alpha 0.5.
            float progress = expandedHeight == 0 ? 1f : (height / (float) expandedHeight);
            categoryPanel.setAlpha(Math.max(0f, progress));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (categoryPanelAnimator != animation || categoryPanel == null) return;

                ViewGroup.LayoutParams params = categoryPanel.getLayoutParams();
                // A hidden panel is pinned at 0 height. A shown panel goes back to WRAP_CONTENT so
                // later content changes can resize it, and the post re-reads its real height after
                // the next layout.
                if (categoryPanelHidden) {
                    params.height = 0;
                    categoryPanel.setAlpha(0f);
                } else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    categoryPanel.setAlpha(1f);
                    categoryPanel.post(() -> {
                        if (categoryPanel != null) {
                            categoryPanelExpandedHeight = categoryPanel.getHeight();
                        }
                    });
                }
                categoryPanel.setLayoutParams(params);
                categoryPanelScrollAccumulator = 0;
                categoryPanelAnimator = null;
            }
        });
        animator.start();
    }

    /**
     * Scrolling up while the list is at its top shows the panel at once. Otherwise the scroll
     * distance in one direction must pass a threshold, so small jitters do not toggle it.
     */
    private void updateCategoryPanelForScroll(int dy) {
        if (categoryPanel == null || dy == 0) return;
        if (categoryPanelAnimator != null && categoryPanelAnimator.isRunning()) return;

        if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
            categoryPanelScrollAccumulator = 0;
            setCategoryPanelHidden(false);
            return;
        }

        if (dy > 0) {
            if (categoryPanelHidden) {
                categoryPanelScrollAccumulator = 0;
                return;
            }
            // Any leftover opposite-direction value is discarded before adding. At density 2 the
            // hide threshold is 72 px, so downward steps of 30, 30 and 20 px sum to 80 and hide
            // the panel.
            categoryPanelScrollAccumulator =
                    Math.max(0, categoryPanelScrollAccumulator) + dy;
        } else {
            if (!categoryPanelHidden) {
                categoryPanelScrollAccumulator = 0;
                return;
            }
            // At density 2 the show threshold is 48 px, so the upward total must fall below -48
            // px.
            categoryPanelScrollAccumulator =
                    Math.min(0, categoryPanelScrollAccumulator) + dy;
        }

        int hideThreshold = dp(36);
        int showThreshold = dp(24);
        if (categoryPanelScrollAccumulator > hideThreshold) {
            categoryPanelScrollAccumulator = 0;
            setCategoryPanelHidden(true);
        } else if (categoryPanelScrollAccumulator < -showThreshold) {
            categoryPanelScrollAccumulator = 0;
            setCategoryPanelHidden(false);
        }
    }

    /**
     * Builds one tile: a 42 dp rounded square with a white-tinted 24 dp icon, over a single-line
     * label. With width 0 and column weight 1, the tiles in a row share its width equally.
     */
    private View channelItem(String title,
                             int iconRes,
                             int color,
                             boolean selected,
                             Runnable onClick,
                             int columnCount) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setClickable(true);
        item.setFocusable(true);
        item.setPadding(dp(2), dp(2), dp(2), dp(2));
        item.setOnClickListener(v -> onClick.run());

        FrameLayout iconWrap = new FrameLayout(getContext());
        GradientDrawable bg = new GradientDrawable();
        // A selected tile swaps its palette color for the primary color and also bolds its label.
        bg.setColor(selected ? getResources().getColor(R.color.primary) : color);
        bg.setCornerRadius(dp(12));
        iconWrap.setBackground(bg);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(dp(42), dp(42));
        iconWrap.setLayoutParams(wrapLp);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconRes);
        icon.setColorFilter(0xFFFFFFFF);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                dp(24), dp(24), Gravity.CENTER);
        iconWrap.addView(icon, iconLp);

        TextView label = new TextView(getContext());
        label.setText(title);
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(selected
                ? getResources().getColor(R.color.primary_dark)
                : getResources().getColor(R.color.text_primary));
        label.setTypeface(Typeface.DEFAULT,
                selected ? Typeface.BOLD : Typeface.NORMAL);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.setMargins(0, dp(5), 0, 0);
        label.setLayoutParams(labelLp);

        item.addView(iconWrap);
        item.addView(label);

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = dp(76);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dp(1), dp(2), dp(1), dp(2));
        item.setLayoutParams(params);
        return item;
    }

    /**
     * Builds a new sheet on each call. It lists the no-filter tile and then every category,
     * without the limit used by the main grid, in rows of 4.
     */
    private void showAllChannelsSheet() {
        if (getContext() == null) return;
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        // Only the top-left and top-right corners are rounded; each corner takes an x/y radius
        // pair in the order top-left, top-right, bottom-right, bottom-left.
        bg.setCornerRadii(new float[] {
                dp(18), dp(18), dp(18), dp(18),
                0, 0, 0, 0
        });
        content.setBackground(bg);

        LinearLayout titleRow = new LinearLayout(getContext());
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView title = new TextView(getContext());
        title.setText("全部频道");
        title.setTextColor(getResources().getColor(R.color.text_primary));
        title.setTextSize(19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, dp(34), 1f);
        titleRow.addView(title, titleLp);

        TextView close = new TextView(getContext());
        close.setText("关闭");
        close.setTextSize(14);
        close.setGravity(Gravity.CENTER);
        close.setTextColor(getResources().getColor(R.color.text_secondary));
        close.setOnClickListener(v -> dialog.dismiss());
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(56), dp(34)));
        content.addView(titleRow);

        TextView subtitle = new TextView(getContext());
        subtitle.setText("选择频道查看对应商品");
        subtitle.setTextColor(getResources().getColor(R.color.text_secondary));
        subtitle.setTextSize(13);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.setMargins(0, 0, 0, dp(10));
        content.addView(subtitle, subLp);

        GridLayout allGrid = new GridLayout(getContext());
        allGrid.setColumnCount(ALL_CHANNEL_COLUMNS);

        allGrid.addView(channelItem("推荐",
                R.drawable.ic_shop,
                getResources().getColor(R.color.primary),
                selectedCategoryId == null,
                () -> {
                    dialog.dismiss();
                    selectCategory(null);
                },
                ALL_CHANNEL_COLUMNS));

        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            boolean selected = selectedCategoryId != null
                    && selectedCategoryId == category.getId();
            int color = CHANNEL_COLORS[i % CHANNEL_COLORS.length];
            allGrid.addView(channelItem(category.getName(),
                    iconForCategory(category.getName(), false),
                    color,
                    selected,
                    () -> {
                        dialog.dismiss();
                        selectCategory(category.getId());
                    },
                    ALL_CHANNEL_COLUMNS));
        }

        content.addView(allGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(content);
        dialog.show();
    }

    // Picks an icon by keywords in the category name
    private int iconForCategory(String name, boolean isAll) {
        // Every caller here passes false, so the keyword checks always run. A null name is treated
        // as empty and gets the default shop icon.
        if (isAll) return R.drawable.ic_channels_grid;
        String value = name == null ? "" : name;
        // Checks run in order and the first match wins, so a name that contains keywords from two
        // groups gets the icon of the earlier group.
        if (value.contains("电影") || value.contains("视频") || value.contains("摄像")) {
            return R.drawable.ic_movie;
        }
        if (value.contains("卡") || value.contains("手机") || value.contains("流量")
                || value.contains("充值")) {
            return R.drawable.ic_recharge;
        }
        if (value.contains("发票") || value.contains("税") || value.contains("票")) {
            return R.drawable.ic_pay_manual;
        }
        if (value.contains("会员") || value.contains("合伙") || value.contains("推广")) {
            return R.drawable.ic_share;
        }
        if (value.contains("客服") || value.contains("服务")) {
            return R.drawable.ic_chat;
        }
        return R.drawable.ic_shop;
    }

    /**
     * Picking the category that is already selected does nothing while products are shown. With an
     * empty list it reloads, which acts as a retry.
     */
    private void selectCategory(@Nullable Integer categoryId) {
        if (sameCategory(selectedCategoryId, categoryId) && !products.isEmpty()) {
            return;
        }
        selectedCategoryId = categoryId;
        // The chips are redrawn before the fetch, so the highlight moves immediately rather than
        // when data arrives.
        renderCategoryChips();
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
        loadProducts(true);
    }

    private boolean sameCategory(@Nullable Integer a, @Nullable Integer b) {
        // Compares by value and treats two nulls as equal, so two separate Integer objects holding
        // the same id still match.
        return a == null ? b == null : a.equals(b);
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.75, 130 dp gives 357.5 + 0.5 = 358.
        return (int) (value * density + 0.5f);
    }

    /**
     * The generation bump makes queued product responses return early. Resetting pageLoadInFlight
     * lets the next view start paging. The product list itself is kept until the next refresh
     * replaces it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainHandler.removeCallbacks(announcementRunnable);
        productRequestGeneration++;
        pageLoadInFlight = false;
        if (ioExecutor != null) {
            // shutdownNow also discards category or page requests still queued behind the running
            // one.
            ioExecutor.shutdownNow();
            ioExecutor = null;
        }
        if (categoryPanelAnimator != null) {
            categoryPanelAnimator.cancel();
            categoryPanelAnimator = null;
        }
        categoryPanelHidden = false;
        announcementText = null;
        pageProgress = null;
        emptyText = null;
        recyclerView = null;
        swipeRefresh = null;
        adapter = null;
        categoryPanel = null;
        categoryLayout = null;
        channelGrid = null;
    }
}
