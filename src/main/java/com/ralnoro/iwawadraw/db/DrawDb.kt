/*
 * Room database that exposes two DAOs. getInstance lazily creates a single file-backed instance
 * stored as Draw.db, while build can also create an in-memory database that is never shared. Both
 * paths drop and recreate the tables when no migration matches the schema version.
 */
package com.ralnoro.iwawadraw.db

import androidx.room.Room
import androidx.room.RoomDatabase
import android.content.Context
import dao.CameraEntityDao
import s8.GameDao

abstract class DrawDb : RoomDatabase() {
    abstract fun getDao(): CameraEntityDao
    abstract fun gameDao(): GameDao
    companion object {
        @Volatile
        private var instance: DrawDb? = null
        fun getInstance(context: Context): DrawDb {
            // The second null check inside synchronized stops two threads that both saw null from
            // each building a database.
            return instance ?: synchronized(this) { instance ?: build(context,false).also { instance = it } }
        }
        fun build(context: Context,userInMemory: Boolean): DrawDb {
            val builder = if(userInMemory){
                //不保存到文件
                Room.inMemoryDatabaseBuilder(context, DrawDb::class.java)
            }else{
                //保存到文件
                Room.databaseBuilder(
                    context,
                    DrawDb::class.java,
                    "Draw.db"
                )
            }.fallbackToDestructiveMigration().build()
            return builder
        }
    }
}
