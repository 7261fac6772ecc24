/*
 * Stand-in for Unity's UnityPlayer (the host engine, which no registry serves and which is not
 * rebuilt here): only UnitySendMessage, which the wrapper calls to answer the game. Instead of
 * handing the message to a game object, it prints it and keeps it in `messages` for the caller
 * (a test or the example) to read.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** One message as a game object would receive it. */
    public static class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    /** Every message sent so far, oldest first. */
    public static final List<Message> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        messages.add(sent);
        System.out.println("UnitySendMessage " + sent);
    }
}
