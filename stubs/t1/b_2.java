package t1;

/** Stand-in for the User Messaging Platform's OnConsentFormDismissedListener (null: no error). */
public interface b_2 {

    void a(e_2 formError);
}
