/*
 * Draws one table of a floor plan: an image loaded asynchronously, a coloured shade laid over it,
 * and a label with the table number. Position and size are recomputed by reposition() whenever the
 * parent size, position, scale or loaded bitmap changes, so those setters can be called in any
 * order. The shade colour comes from occupancy statistics when they are set, and from the table
 * status otherwise. The label reads the event when setTable runs, so setEvent must come first.
 * Taps on the image or the shade are passed on together with the table.
 */
package ba.euroexpress.kutak.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Image;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.model.reservation.TableStatus;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.utils.TaggedBitmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloorElement extends FrameLayout implements View.OnClickListener {
    private AsyncService asyncBizzareService = ServiceFactory.createAsync();
    private Logger logger = LoggerFactory.getLogger(getClass());

    private ImageView background;
    private View shade;
    private TextView number;
    private OnTableClickListener onTableClickListener;
    /**
     * Parent size in pixels, the base for turning the position values into margins.
     */
    private int parentHeight = 0;
    private int parentWidth = 0;

    /**
     * Pixel size of the loaded bitmap. It stays 0 until the image arrives, so until then the
     * element is laid out as 0x0.
     */
    private int realHeight = 0;
    private int realWidth = 0;

    /**
     * Position in thousandths of the parent's size, so 0 to 1000 spans the whole parent. Fractions
     * are cut when the value is stored.
     */
    private int XPosition = 0;
    private int YPosition = 0;
    private float scale = 1.f;

    private Table table;
    private TableStatistic stats;

    @Nullable
    private Event event;

    public FloorElement(@NonNull Context context) {
        super(context);
        setupUi(context);
    }


    public FloorElement(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupUi(context);
    }

    public FloorElement(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUi(context);
    }

    private void setupUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.component_floor_element, null);
        addView(view);

        background = view.findViewById(R.id.component_floor_element_image);
        shade = view.findViewById(R.id.component_floor_element_shade);
        number = view.findViewById(R.id.component_floor_element_number);

        // Clicks on either layer reach onClick; the number label has no listener of its own.
        background.setOnClickListener(this);
        shade.setOnClickListener(this);

        bringToFront();
    }

    public void setImage(Image image, Context context) {
        FloorElement self = this;

        // The context must be an Activity, because the UI adapter takes one and the cast fails
        // otherwise.
        asyncBizzareService.getImage(new TaggedBitmap(image), new UIAsyncServiceAdapter<TaggedBitmap>((Activity) context) {
            @Override
            public void onResolveUI(TaggedBitmap result) {
                Bitmap bitmap = result.getBitmap();
                self.background.setImageBitmap(bitmap);
                self.realHeight = bitmap.getHeight();
                self.realWidth = bitmap.getWidth();

                self.reposition();
                // The status colour is applied only once the image has arrived. The table must be
                // set by then, or the shade keeps its layout colour.
                if (table == null)
                    return;

                setStatus(table.getStatus());
            }
        });
    }

    /**
     * Example: a 200x100 bitmap at scale 0.5, with XPosition 250 and YPosition 500 in a 1600x900
     * parent, gives a 100x50 image placed at margins left 400 and top 450.
     */
    private void reposition() {
        float width = realWidth * scale;
        float height = realHeight * scale;
        float xPercent = XPosition/1000.f;
        float yPercent = YPosition/1000.f;
        float positionX = (float)parentWidth * xPercent;
        float positionY = (float)parentHeight * yPercent;

        // Background and shade get the same params, so the shade covers the image exactly.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)width,
                (int)height
        );

        background.setLayoutParams(params);
        shade.setLayoutParams(params);

        // The element wraps its content and is placed only through its left and top margins, with
        // params of the RelativeLayout type.
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        params.setMargins( (int)positionX, (int)positionY, 0, 0);
        this.setLayoutParams(params);
    }

    /**
     * The double is cut to an int, so 333.9 is stored as 333.
     */
    public void setXPosition(double XPosition) {
        this.XPosition = (int)XPosition;
        reposition();
    }

    public void setYPosition(double YPosition) {
        this.YPosition = (int)YPosition;
        reposition();
    }

    public void setScale(float scale) {
        this.scale = scale;
        reposition();
    }

    public void setParentDimensions(int width, int height) {
        parentWidth = width;
        parentHeight = height;
        reposition();
    }


    public interface OnTableClickListener{
        void onTableClick(Table table);
    }

    public void setStatus(TableStatus status) {
        // A confirmed event drops saturation to 0, which makes the statistics shade grey.
        // Saturation is used only in the statistics branch.
        int saturation = 50;

        if(event != null && event.isConfirmed())
            saturation = 0;

        if(stats!=null) {
            logger.info("This table has stats attached, using that for shading");
            // Hue goes from 100 (empty) down to 0 (full)
            float percentage = (float)stats.getUsed() / (float)stats.getCapacity();
            percentage *= 100;
            percentage = 100 - percentage;
            logger.info("Table {} usage: {}", table.getTableNumber(), percentage);

            // HSVToColor takes saturation and value in 0..1: 50 % of each
            float hsv[] = {percentage, saturation / 100.f, 0.5f};
            shade.setBackgroundColor(Color.HSVToColor(hsv));
        } else {
            // Without statistics, fixed colours are used per status. Any other status leaves the
            // shade colour as it was.
            switch (status) {
                case FREE:
                    shade.setBackgroundColor(Color.parseColor("#00ff00"));
                    break;
                case RESERVED:
                    shade.setBackgroundColor(Color.parseColor("#FF0000"));
                    break;
                case AWAITING_CUSTOMER:
                    shade.setBackgroundColor(Color.parseColor("#FF8C00"));
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void setTable(Table table) {
        this.table = table;
        if(event!=null) {
            // Example: table 12 with a confirmed event of 3 male and 2 female guests, capacity 6
            // and name "Team Dinner" reads "12 (P) (5/6)", then "Team" and "Dinner" on separate
            // lines.
            String tableNum = event.isConfirmed() ?
                    table.getTableNumber() + " (P)" : table.getTableNumber();

            number.setText(String.format("%s (%d/%d)\n%s",
                    tableNum,
                    event.getGuestsMale() + event.getGuestsFemale(),
                    table.getCapacity(),
                    event.getName().replace(' ', '\n')
            ));
        }
        else {
            // Example: table 7 with capacity 4 reads "7" with "(4 os.)" on the next line.
            number.setText(String.format("%s\n(%d os.)", table.getTableNumber(), table.getCapacity()));
        }
    }

    public void setOnTableClickListener(OnTableClickListener onTableClickListener) {
        this.onTableClickListener = onTableClickListener;
    }

    /**
     * The statistics are only stored here. They take effect the next time setStatus runs, which
     * happens when the image loads.
     */
    public void setStats(TableStatistic stats) {
        this.stats = stats;
    }

    public void setEvent(@Nullable Event event) {
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        // The table passed on is null if setTable was never called.
        if(onTableClickListener != null) {
            onTableClickListener.onTableClick(table);
        }
    }
}
