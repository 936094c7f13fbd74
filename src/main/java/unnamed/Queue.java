package unnamed;

/**
 * <code>Queue</code> implementation.
 * <p>
 * An ended singly-linked list with a head reference.
 * 
 */
public final class Queue {

  /** Head of the queue. */
  private QueueNode head = null;

  /** Tail of the queue. */
  private QueueNode tail = null;

  private static class QueueNode {

    public Object item;

    public QueueNode next;

    QueueNode(final Object item) {
      this.item = item;
    }
  }

  /**
   * Add an object to the queue.
   * 
   * @param item
   *        object to add
   * @return true, if add was successful
   */
  public final boolean enqueue(final Object item) {
    // Nulls are rejected because dequeue uses null to mean the queue is empty.
    if (item == null) {
      return false;
    }
    if (head == null) {
      head = new QueueNode(item);
      tail = head;
    } else {
      tail.next = new QueueNode(item);
      tail = tail.next;
    }
    return true;
  }

  /**
   * Remove and return the first object in the queue.
   * 
   * @return first object in queue, or null, if queue empty
   */
  public final Object dequeue() {
    if (this.head == null) {
      return null;
    }
    final Object item = this.head.item;
    // tail is left pointing at the removed node. This is harmless because enqueue checks head, not
    // tail, to detect an empty queue.
    this.head = this.head.next;
    return item;
  }

  /**
   * Check for queue emptiness
   * 
   * @return true if queue is empty
   */
  public final boolean isEmpty() {
    if (head == null) {
      return true;
    }
    return false;
  }
}
