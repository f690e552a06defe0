package com.dortavan.drivermate.model;

import java.util.LinkedList;

/**
 * Keeps the newest items only: once it holds limit items, each offer drops the oldest.
 */
public class LimitQueue<E> {
    private final int limit;
    private final LinkedList<E> queue = new LinkedList<E>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public void offer(E e) {
        queue.offer(e);
        while (queue.size() > limit) {
            queue.poll();
        }
    }

    public LinkedList<E> getQueue() {
        return queue;
    }

    public int size() {
        return queue.size();
    }
}
