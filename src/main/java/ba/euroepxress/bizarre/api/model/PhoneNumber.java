/*
 * Wraps a phone number held as a normalized string built with libphonenumber. The private
 * constructor leaves from as the way to create an instance: it parses the input with default
 * region "BA" for numbers given without a country code, rejects numbers the library deems invalid,
 * and formats the rest in international form. Spaces and dashes are then removed, leaving the plus
 * sign and digits.
 */
package ba.euroepxress.bizarre.api.model;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumber {

    private String phoneNumber;

    private PhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public static PhoneNumber from(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber actualPhoneNumber = PhoneNumber.getGooglePhoneNumber(phoneNumber);
        // Stripping spaces and dashes lets equal numbers typed with different grouping produce
        // identical strings.
        String formattedPhoneNumber = phoneUtil
                .format(actualPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                .replace(" ", "")
                .replace("-", "");

        return new PhoneNumber(formattedPhoneNumber);
    }

    private static Phonenumber.PhoneNumber getGooglePhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber actualPhoneNumber = phoneUtil.parse(phoneNumber, "BA");
            if (!phoneUtil.isValidNumber(actualPhoneNumber)) {
                throw new IllegalArgumentException("This phone number is not valid!");
            }

            return actualPhoneNumber;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return "PhoneNumber(phoneNumber=" + this.getPhoneNumber() + ")";
    }
}
