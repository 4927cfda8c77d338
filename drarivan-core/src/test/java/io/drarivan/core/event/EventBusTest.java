package io.drarivan.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {

    @Test
    void deliversToSupertypeListenersSurvivesAFailingOneAndUnsubscribes() {
        var bus = new DefaultEventBus();
        List<Object> seen = new ArrayList<>();
        bus.subscribe(CharSequence.class, event -> {
            throw new IllegalStateException("faulty listener");
        });
        Subscription strings = bus.subscribe(String.class, seen::add);
        bus.subscribe(Object.class, seen::add);

        bus.publish("hello");
        assertEquals(List.of("hello", "hello"), seen);

        strings.close();
        bus.publish(42);
        bus.publish("again");
        assertEquals(List.of("hello", "hello", 42, "again"), seen);
    }
}
