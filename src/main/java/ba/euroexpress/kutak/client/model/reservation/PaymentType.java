/*
 * Ways a reservation can be paid: cash or credit.
 */
package ba.euroexpress.kutak.client.model.reservation;

public enum PaymentType {

    CASH,

    CREDIT

}
