/*
 * Room row for the current user's first and last name in the currentuser table, keyed by a uid the
 * caller supplies rather than one that is generated.
 */
package tordevik.com.android.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "currentuser")
public class UserEntity {

    @PrimaryKey(autoGenerate = false)
    public int uid;

    @ColumnInfo(name = "first_name")
    public String firstName;

    @ColumnInfo(name = "last_name")
    public String lastName;
}
