/*
 * Declares the Room database at schema version 7, made up of sixteen entities served by seven
 * DAOs. build opens companion.db and registers hand-written migrations covering every step from
 * 1→2 through 6→7. An installed database at any older version is upgraded one version at a time.
 * Room picks each migration by its from/to numbers, not by where it is declared, so MIGRATION_4_5
 * appearing after MIGRATION_6_7 changes nothing. No destructive fallback is set, so a version with
 * no migration path makes opening the database fail rather than wiping it.
 */
package pl.weltetec.companion.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * With exportSchema false, no schema JSON is written. Each version bump therefore needs a
 * hand-written Migration registered in build, whose SQL leaves the tables matching the entity
 * classes; otherwise Room's check on open throws.
 */
@Database(
    entities = [QuestEntity::class, XpEntity::class,
        DecisionEntity::class, NotifiedEntity::class, UsageEntity::class,
        AnswerEntity::class, OutboxEntity::class,
        SleepEntity::class, SuggestionEntity::class, PlaceEntity::class,
        LocationSampleEntity::class, StepsEntity::class, CheckinEntity::class, CallEntity::class,
        NoteEntity::class, NoteFileEntity::class],
    version = 7, exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room's generated subclass implements these accessors, and each DAO works against this
     * database instance.
     */
    abstract fun quests(): QuestDao
    abstract fun xp(): XpDao
    abstract fun decisions(): DecisionDao
    abstract fun life(): LifeDao
    abstract fun misc(): MiscDao
    abstract fun outbox(): OutboxDao
    abstract fun notes(): NotesDao

    companion object {
        /** v1 → v2: uprawnienia questów (cap*), typeReason, powiązanie decyzji z outboxem, questUid w outboxie. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // The capability columns and typeReason are nullable and have no default, so quests
            // that already exist get NULL in all of them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE quests ADD COLUMN capSwap INTEGER")
                db.execSQL("ALTER TABLE quests ADD COLUMN capDefer INTEGER")
                db.execSQL("ALTER TABLE quests ADD COLUMN capDrop INTEGER")
                db.execSQL("ALTER TABLE quests ADD COLUMN capComplete INTEGER")
                db.execSQL("ALTER TABLE quests ADD COLUMN typeReason TEXT")
                db.execSQL("ALTER TABLE decisions ADD COLUMN outboxClientId TEXT")
                // Index names follow Room's index_<table>_<column> pattern. Room compares them
                // with the entity declarations when it validates, so renaming one side breaks
                // opening the database.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_decisions_outboxClientId ON decisions (outboxClientId)")
                db.execSQL("ALTER TABLE outbox ADD COLUMN questUid TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbox_questUid ON outbox (questUid)")
            }
        }

        /** v2 → v3: sen, sugestie, miejsca, próbki lokalizacji, kroki, check-iny, połączenia, notatki i ich załączniki. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // All statements use CREATE ... IF NOT EXISTS, so running them again does not fail.
            // Each column's NOT NULL or nullable setting has to match the entity field's type, for
            // example a nullable dueAt.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `sleep` (`day` TEXT NOT NULL, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `minutes` INTEGER NOT NULL, `wakeups` INTEGER NOT NULL, PRIMARY KEY(`day`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `suggestions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `source` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `why` TEXT NOT NULL, `dueAt` INTEGER, `hasTime` INTEGER NOT NULL, `secret` TEXT, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `questUid` TEXT)")
                // The unique index means a second suggestion with the same key breaks the
                // constraint; what happens then depends on the DAO's conflict strategy.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_suggestions_key` ON `suggestions` (`key`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_suggestions_status` ON `suggestions` (`status`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `radiusM` INTEGER NOT NULL)")
                // Samples are keyed by their at value, so two samples with the same at cannot both
                // be stored.
                db.execSQL("CREATE TABLE IF NOT EXISTS `location_samples` (`at` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accuracyM` REAL NOT NULL, PRIMARY KEY(`at`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `steps` (`day` TEXT NOT NULL, `steps` INTEGER NOT NULL, `lastCounter` INTEGER NOT NULL, PRIMARY KEY(`day`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `checkins` (`at` INTEGER NOT NULL, `mood` INTEGER NOT NULL, PRIMARY KEY(`at`))")
                // Unlike places, suggestions and notes, calls.id has no AUTOINCREMENT, so its
                // value comes from whatever inserts the row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`id` INTEGER NOT NULL, `at` INTEGER NOT NULL, `number` TEXT NOT NULL, `name` TEXT, `durationSec` INTEGER NOT NULL, `type` TEXT NOT NULL, `note` TEXT, `recordingUri` TEXT, `askedAt` INTEGER, PRIMARY KEY(`id`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_calls_at` ON `calls` (`at`)")
                // questUid and callId are plain indexed columns without a FOREIGN KEY, so deleting
                // a quest or call does not touch the notes that point to it. The same holds for
                // note_files.noteId.
                db.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `text` TEXT NOT NULL, `questUid` TEXT, `callId` INTEGER)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_at` ON `notes` (`at`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_questUid` ON `notes` (`questUid`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_callId` ON `notes` (`callId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `note_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `noteId` INTEGER NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `mime` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `kind` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_note_files_noteId` ON `note_files` (`noteId`)")
            }
        }

        /** v3 → v4: notatki (notes.category), kolejka uploadu + identyfikatory i status serwera; note_files.uploaded. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notes ADD COLUMN category TEXT")
                // SQLite accepts a NOT NULL column in ALTER TABLE only if it has a DEFAULT.
                // Existing notes get queued = 0, and existing files get uploaded = 0 further down.
                db.execSQL("ALTER TABLE notes ADD COLUMN queued INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE notes ADD COLUMN clientId TEXT")
                db.execSQL("ALTER TABLE notes ADD COLUMN serverId INTEGER")
                db.execSQL("ALTER TABLE notes ADD COLUMN serverStatus TEXT")
                db.execSQL("ALTER TABLE note_files ADD COLUMN uploaded INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** v5 → v6: quests.recurrence, notes.docKind i notes.sendTo. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            // All three columns are nullable TEXT, so rows from v5 read NULL for recurrence,
            // docKind and sendTo.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE quests ADD COLUMN recurrence TEXT")
                db.execSQL("ALTER TABLE notes ADD COLUMN docKind TEXT")
                db.execSQL("ALTER TABLE notes ADD COLUMN sendTo TEXT")
            }
        }

        /** v6 → v7: quests.area. */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // area is nullable, so every quest that existed before v7 has a NULL area.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE quests ADD COLUMN area TEXT")
            }
        }

        /** v4 → v5: kolejne uprawnienia questów (capLock/capUnlock/capCancel/capDelegate) + isGrowth. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE quests ADD COLUMN capLock INTEGER")
                db.execSQL("ALTER TABLE quests ADD COLUMN capUnlock INTEGER")
                db.execSQL("ALTER TABLE quests ADD COLUMN capCancel INTEGER")
                db.execSQL("ALTER TABLE quests ADD COLUMN capDelegate INTEGER")
                // The NOT NULL needs the DEFAULT 0, which existing quests take as their isGrowth
                // value. The four capability columns above stay NULL.
                db.execSQL("ALTER TABLE quests ADD COLUMN isGrowth INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Example: a device still on v4 runs MIGRATION_4_5, then 5_6, then 6_7, and ends on
         * version 7. A fresh install creates version 7 directly and runs no migrations.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "companion.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .build()
    }
}
