/*
 * Encodes an object by passing the static descriptor, named "messagingClientEvent", together with
 * that object's field a, to the a method of the second argument.
 */
package app.messaging;

import java.io.IOException;
import java.util.HashMap;

public final class MessagingClientEventEncoder implements r8.d_2 {
    public static final r8.c_2 descriptor;

    @Override
    public void a(final Object o, final Object o2) throws IOException {
        ((r8.e_2)o2).a(descriptor, ((f9.e_2)o).a);
    }

    static {
        final HashMap properties = kotlin.collections.c_2.v(u8.e_2.class, new u8.a_2(1));
        descriptor = new r8.c_2("messagingClientEvent", kotlin.collections.c_2.y(properties));
    }

    public static final MessagingClientEventEncoder instance = new MessagingClientEventEncoder();
}
