/*
 * Shows one floor of a building as a background image with that floor's tables placed on it.
 * loadTables fetches the floor backgrounds and then the tables, handling each result on the UI
 * thread. It then shows the current floor and notifies the load listener. Each floor switch sets
 * the background and, in a later posted step, fits a 16:9 area into the view. It then rebuilds one
 * FloorElement for each table on that floor, attaching any events and statistics set beforehand.
 * Table clicks from the elements are forwarded to this view's own listener.
 */
package ba.euroexpress.kutak.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroepxress.bizarre.api.model.common.TableStatistic;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloorView extends FrameLayout implements FloorElement.OnTableClickListener {

    Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Reference size of the floor plan; the element scale is the view's size divided by one of
     * these.
     */
    private int realWidth = 1920;
    private int realHeight = 1080;
    /**
     * Null until loading completes, so switchNextFloor must not run before then.
     */
    private List<Bitmap> floors;
    private List<Table> tables;
    private List<Event> events;
    private List<TableStatistic> stats;

    /**
     * Used both as an index into floors and as the value matched against each table's floor
     * number, so floor numbers count from 0.
     */
    private int currentFloor = 0;

    public interface OnTableClickListener {
        void onTableClick(Table table);
    }
    private OnTableClickListener onTableClickListener;

    public interface OnTableLoadListener {
        void onTablesLoad();
    }

    public void loadTables(Context context) {
        // post queues the load on the view's UI-thread message queue, so it runs after the current
        // work there.
        post(() -> loadTablesv2(context));
    }

    private void loadTablesv2(Context context) {
        // The UI adapters need an Activity. With any other context, only an error is logged and
        // nothing loads.
        if(!(context instanceof Activity)) {
            logger.error("The instance of the context is not an Activity");
            return;
        }
        FloorView self = this;

        bizzareService.getBuildingBackgrounds(new UIAsyncServiceAdapter<List<Bitmap>>((Activity)context) {
           @Override
           public void onResolveUI(List<Bitmap> result) {
               self.floors = result;
               // Tables are requested only after the backgrounds arrive, so switchFloor always has
               // both lists.
               self.bizzareService.getTables(new UIAsyncServiceAdapter<List<Table>>((Activity) context) {
                   @Override
                   public void onResolveUI(List<Table> result) {
                       self.tables = result;
                       // Shows the floor that was current before this load, which is floor 0 on
                       // the first load.
                       switchFloor(currentFloor);

                       if(self.onTableLoadListener != null)
                           self.onTableLoadListener.onTablesLoad();
                   }
               });
           }
        });
    }

    public void switchNextFloor() {
        currentFloor++;
        // Wraps around after the last floor: with 3 floors, index 2 goes back to 0.
        if(currentFloor>floors.size()-1)
            currentFloor=0;
        switchFloor(currentFloor);
    }

    private void switchFloor(int floorNum) {
        currentFloor = floorNum;

        // A null entry in the list shows the placeholder image instead.
        Bitmap bitmap = floors.get(floorNum);

        Drawable placeHolder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder_background);
        if(bitmap == null) {
            background.setImageDrawable(placeHolder);
        }
        else {
            background.setImageBitmap(bitmap);
        }

        // Posted so that table layout runs after the current UI work, once the view's size can be
        // read.
        background.post(() -> repositionTables());

        // The toast shows the floor number counted from 1.
        Toast.makeText(getContext(), "Sprat " + (floorNum+1), Toast.LENGTH_SHORT).show();
    }

    private void repositionTables() {
        forceContainerAspectRatio();
        for(Table t : tables) {
            logger.info(t.toString());
        }
    }

    /**
     * Fits a 16:9 box into the view and rebuilds all table elements in it. Example: a 1280x1000
     * view, narrower than 16:9, gets width 1280 and height 720; a 1920x1000 view gets height 1000,
     * width about 1777, scale about 0.926.
     */
    private void forceContainerAspectRatio() {
        RelativeLayout.LayoutParams params;
        FrameLayout.LayoutParams frame;

        float scale=1, width=0, height=0;
        // A view narrower than 16:9 (a square one too) takes the full width; a wider one the full
        // height.
        if(getHeight() * 16 > getWidth() * 9) {
            logger.info("Layout is vertical");
            scale = (float)getWidth() / (float)realWidth;

            width = getWidth();
            height = (float)getWidth() * ((float)9 / (float)16);
        }
        else if(getHeight() < getWidth()) {
            logger.info("Layout is horizontal");

            scale = (float)getHeight() / (float)realHeight;

            width = (float)getHeight() * ((float)16 / (float)9);
            height = getHeight();
        }
        logger.info("Scaled parent dimensions are {},{}", width, height);

        // The background and the element container are sized to the same box, each with its own
        // params type.
        params = new RelativeLayout.LayoutParams(
                (int)width,
                (int)height
        );
        frame = new FrameLayout.LayoutParams(
                (int)width,
                (int)height
        );

        childrenContainer.setLayoutParams(frame);
        background.setLayoutParams(params);
        // Elements are rebuilt from scratch on every call, so those of the previously shown floor
        // are dropped.
        childrenContainer.removeAllViews();

        for(Table t : tables) {
            if(t.getFloorNumber() != currentFloor) continue;

            FloorElement element = new FloorElement(getContext());
            // The image loads asynchronously, and the element resizes itself and applies its
            // status colour when the bitmap arrives.
            element.setImage(t.getImage(), getContext());
            element.setXPosition(t.getXposition());
            element.setYPosition(t.getYposition());
            element.setScale(scale);
            element.setParentDimensions((int)width, (int)height);
            element.setEvent(getEventForTable(t));
            element.setTable(t);
            element.setOnTableClickListener(this);

            // Statistics apply only after setStatsV3. A table missing from them gets an empty
            // statistic with 0 used, which gives hue 100.
            if(stats != null) {
                TableStatistic stat = findStatOrEmpty(stats, t);
                element.setStats(stat);
            }

            childrenContainer.addView(element);
        }
    }

    @Nullable
    private Event getEventForTable(Table t) {
        // Events are matched by table number, and the first match wins.
        if(events==null) return null;
        for(Event e : events) {
            if(e.getTableNumber().equals(t.getTableNumber()))
                return e;
        }
        return null;
    }

    private TableStatistic findStatOrEmpty(List<TableStatistic> stats, Table table) {
        for(TableStatistic s : stats) {
            // Null entries in the list are skipped.
            if(s!=null)
                if(s.getTableNumber().equals(table.getTableNumber()))
                    return s;
        }
        // The fallback has the same table number and capacity, with 0 used.
        TableStatistic s = new TableStatistic();
        s.setTableNumber(table.getTableNumber());
        s.setCapacity(table.getCapacity().intValue());
        s.setUsed(0L);
        return s;
    }

    /**
     * The list must be non-null, since it is logged here. It is used at the next floor rebuild.
     */
    public void setStatsV3(List<TableStatistic> stats) {
        this.stats = stats;
        logger.info("This view has stats: {}", stats.toString());
    }

    private ImageView background;
    private OnTableLoadListener onTableLoadListener;

    private RelativeLayout childrenContainer;

    public FloorView(Context context) {
        super(context);
        setupUi(context);
    }

    public FloorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUi(context);
    }

    public FloorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUi(context);
    }

    private AsyncService bizzareService;

    private void setupUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.component_floor_view, null);
        addView(view);

        background = view.findViewById(R.id.component_floor_view_background);
        childrenContainer = view.findViewById(R.id.component_floor_view_element_container);


        bizzareService = ServiceFactory.createAsync();
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setOnTableClickListener(OnTableClickListener onTableClickListener) {
        this.onTableClickListener = onTableClickListener;
    }

    public void setOnTableLoadListener(OnTableLoadListener onTableLoadListener) {
        this.onTableLoadListener = onTableLoadListener;
    }

    @Override
    public void onTableClick(Table table) {
        if(onTableClickListener != null) {
            onTableClickListener.onTableClick(table);
        }
    }
}
