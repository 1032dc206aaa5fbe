/*
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database), which no
 * registry reachable here serves: listener for the value of a query, called on the main looper
 * (first with the current value, then on every change). onCancelled is never sent in memory.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
