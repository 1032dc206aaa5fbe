/*
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database), which no
 * registry reachable here serves: listener for the children of a query, called on the main looper.
 * onChildMoved and onCancelled are never sent by the in-memory database.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
