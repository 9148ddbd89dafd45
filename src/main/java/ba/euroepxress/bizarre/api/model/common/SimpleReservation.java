/*
 * A Lombok data class holding a reservation's contact details, title, person count, comment and
 * from/to timestamps. getMessage renders all of them as one labelled line of text.
 */
package ba.euroepxress.bizarre.api.model.common;

import ba.euroepxress.bizarre.api.model.utils.PropertyStringBuilder;
import ba.euroepxress.bizarre.api.model.utils.TimeUtils;
import lombok.Data;

@Data
public class SimpleReservation {

    private String comment;
    private int corpses;
    private String email;
    private long from;
    private long to;
    private String name;
    private String phone;
    private String title;

    /**
     * Builds the text in a fixed order: contact fields first, then title and person count, then
     * both timestamps run through TimeUtils.convertTimestamp, then the comment. Runs of five
     * spaces separate these groups.
     */
    public String getMessage() {
        return new PropertyStringBuilder()
                .addProperty("Ime/prezime", this.name)
                .addProperty("Broj telefona", this.phone)
                .addProperty("Email", this.email)
                .append("     ")
                .addProperty("Ime paketa/igrice", this.title)
                .addProperty("Broj osoba", this.corpses)
                .append("     ")
                .addProperty("Rezervisano od", TimeUtils.convertTimestamp(this.from))
                .addProperty("Rezervisano do", TimeUtils.convertTimestamp(this.to))
                .append("     ")
                .addProperty("Komentar", this.comment)
                .toString();
    }
}
