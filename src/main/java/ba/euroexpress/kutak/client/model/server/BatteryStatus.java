/*
 * Lombok data holder for one device's battery percentage, charging flag, table and update time.
 */
package ba.euroexpress.kutak.client.model.server;

import lombok.Data;

@Data
public class BatteryStatus {
    private String id;
    private int percentage;
    private long lastUpdate;
    private String tableNumber;
    private boolean charging = false;
    private String model;
}
