/*
 * Stand-in for androidx.room.RxRoom of room-rxjava2, which no registry here serves. Room's
 * annotation processor accepts RxJava 2 return types in DAOs only when this class is on the class
 * path. The DAOs use Maybe alone, for which the generated code calls Maybe.fromCallable directly
 * and no member of this class, so it has none.
 */
package androidx.room;

public class RxRoom {
}
