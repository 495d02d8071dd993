package a0;

/** Builder of a notification channel group: its id (j) and its name (k_2). */
public class c_2 {
    public Object j;
    public Object k_2;

    public c_2(String id, int kind) {
        j = id;
    }
}
