package pl.weltetec.companion.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import pl.weltetec.companion.domain.Action

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class DecisionDao_Impl(
  __db: RoomDatabase,
) : DecisionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDecisionEntity: EntityInsertAdapter<DecisionEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfDecisionEntity = object : EntityInsertAdapter<DecisionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `decisions` (`id`,`at`,`questUid`,`questTitle`,`action`,`actor`,`reason`,`detail`,`prevJson`,`undone`,`outboxClientId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DecisionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        val _tmpQuestUid: String? = entity.questUid
        if (_tmpQuestUid == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpQuestUid)
        }
        statement.bindText(4, entity.questTitle)
        statement.bindText(5, __Action_enumToString(entity.action))
        statement.bindText(6, entity.actor)
        statement.bindText(7, entity.reason)
        val _tmpDetail: String? = entity.detail
        if (_tmpDetail == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDetail)
        }
        val _tmpPrevJson: String? = entity.prevJson
        if (_tmpPrevJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPrevJson)
        }
        statement.bindLong(10, (if (entity.undone) 1 else 0).toLong())
        val _tmpOutboxClientId: String? = entity.outboxClientId
        if (_tmpOutboxClientId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpOutboxClientId)
        }
      }
    }
  }

  public override suspend fun insert(d: DecisionEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfDecisionEntity.insertAndReturnId(_connection, d)
    _result
  }

  public override fun observeRecent(limit: Int): Flow<List<DecisionEntity>> {
    val _sql: String = "SELECT * FROM decisions ORDER BY at DESC, id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("decisions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _columnIndexOfQuestTitle: Int = getColumnIndexOrThrow(_stmt, "questTitle")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfPrevJson: Int = getColumnIndexOrThrow(_stmt, "prevJson")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _columnIndexOfOutboxClientId: Int = getColumnIndexOrThrow(_stmt, "outboxClientId")
        val _result: MutableList<DecisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DecisionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          val _tmpQuestTitle: String
          _tmpQuestTitle = _stmt.getText(_columnIndexOfQuestTitle)
          val _tmpAction: Action
          _tmpAction = __Action_stringToEnum(_stmt.getText(_columnIndexOfAction))
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpDetail: String?
          if (_stmt.isNull(_columnIndexOfDetail)) {
            _tmpDetail = null
          } else {
            _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          }
          val _tmpPrevJson: String?
          if (_stmt.isNull(_columnIndexOfPrevJson)) {
            _tmpPrevJson = null
          } else {
            _tmpPrevJson = _stmt.getText(_columnIndexOfPrevJson)
          }
          val _tmpUndone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp != 0
          val _tmpOutboxClientId: String?
          if (_stmt.isNull(_columnIndexOfOutboxClientId)) {
            _tmpOutboxClientId = null
          } else {
            _tmpOutboxClientId = _stmt.getText(_columnIndexOfOutboxClientId)
          }
          _item =
              DecisionEntity(_tmpId,_tmpAt,_tmpQuestUid,_tmpQuestTitle,_tmpAction,_tmpActor,_tmpReason,_tmpDetail,_tmpPrevJson,_tmpUndone,_tmpOutboxClientId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: Long): DecisionEntity? {
    val _sql: String = "SELECT * FROM decisions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _columnIndexOfQuestTitle: Int = getColumnIndexOrThrow(_stmt, "questTitle")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfPrevJson: Int = getColumnIndexOrThrow(_stmt, "prevJson")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _columnIndexOfOutboxClientId: Int = getColumnIndexOrThrow(_stmt, "outboxClientId")
        val _result: DecisionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          val _tmpQuestTitle: String
          _tmpQuestTitle = _stmt.getText(_columnIndexOfQuestTitle)
          val _tmpAction: Action
          _tmpAction = __Action_stringToEnum(_stmt.getText(_columnIndexOfAction))
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpDetail: String?
          if (_stmt.isNull(_columnIndexOfDetail)) {
            _tmpDetail = null
          } else {
            _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          }
          val _tmpPrevJson: String?
          if (_stmt.isNull(_columnIndexOfPrevJson)) {
            _tmpPrevJson = null
          } else {
            _tmpPrevJson = _stmt.getText(_columnIndexOfPrevJson)
          }
          val _tmpUndone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp != 0
          val _tmpOutboxClientId: String?
          if (_stmt.isNull(_columnIndexOfOutboxClientId)) {
            _tmpOutboxClientId = null
          } else {
            _tmpOutboxClientId = _stmt.getText(_columnIndexOfOutboxClientId)
          }
          _result =
              DecisionEntity(_tmpId,_tmpAt,_tmpQuestUid,_tmpQuestTitle,_tmpAction,_tmpActor,_tmpReason,_tmpDetail,_tmpPrevJson,_tmpUndone,_tmpOutboxClientId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun since(since: Long): List<DecisionEntity> {
    val _sql: String = "SELECT * FROM decisions WHERE at >= ? ORDER BY at"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _columnIndexOfQuestTitle: Int = getColumnIndexOrThrow(_stmt, "questTitle")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfPrevJson: Int = getColumnIndexOrThrow(_stmt, "prevJson")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _columnIndexOfOutboxClientId: Int = getColumnIndexOrThrow(_stmt, "outboxClientId")
        val _result: MutableList<DecisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DecisionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          val _tmpQuestTitle: String
          _tmpQuestTitle = _stmt.getText(_columnIndexOfQuestTitle)
          val _tmpAction: Action
          _tmpAction = __Action_stringToEnum(_stmt.getText(_columnIndexOfAction))
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpDetail: String?
          if (_stmt.isNull(_columnIndexOfDetail)) {
            _tmpDetail = null
          } else {
            _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          }
          val _tmpPrevJson: String?
          if (_stmt.isNull(_columnIndexOfPrevJson)) {
            _tmpPrevJson = null
          } else {
            _tmpPrevJson = _stmt.getText(_columnIndexOfPrevJson)
          }
          val _tmpUndone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp != 0
          val _tmpOutboxClientId: String?
          if (_stmt.isNull(_columnIndexOfOutboxClientId)) {
            _tmpOutboxClientId = null
          } else {
            _tmpOutboxClientId = _stmt.getText(_columnIndexOfOutboxClientId)
          }
          _item =
              DecisionEntity(_tmpId,_tmpAt,_tmpQuestUid,_tmpQuestTitle,_tmpAction,_tmpActor,_tmpReason,_tmpDetail,_tmpPrevJson,_tmpUndone,_tmpOutboxClientId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byOutboxClientId(clientId: String): List<DecisionEntity> {
    val _sql: String =
        "SELECT * FROM decisions WHERE outboxClientId = ? ORDER BY id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _columnIndexOfQuestTitle: Int = getColumnIndexOrThrow(_stmt, "questTitle")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfPrevJson: Int = getColumnIndexOrThrow(_stmt, "prevJson")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _columnIndexOfOutboxClientId: Int = getColumnIndexOrThrow(_stmt, "outboxClientId")
        val _result: MutableList<DecisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DecisionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          val _tmpQuestTitle: String
          _tmpQuestTitle = _stmt.getText(_columnIndexOfQuestTitle)
          val _tmpAction: Action
          _tmpAction = __Action_stringToEnum(_stmt.getText(_columnIndexOfAction))
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpDetail: String?
          if (_stmt.isNull(_columnIndexOfDetail)) {
            _tmpDetail = null
          } else {
            _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          }
          val _tmpPrevJson: String?
          if (_stmt.isNull(_columnIndexOfPrevJson)) {
            _tmpPrevJson = null
          } else {
            _tmpPrevJson = _stmt.getText(_columnIndexOfPrevJson)
          }
          val _tmpUndone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp != 0
          val _tmpOutboxClientId: String?
          if (_stmt.isNull(_columnIndexOfOutboxClientId)) {
            _tmpOutboxClientId = null
          } else {
            _tmpOutboxClientId = _stmt.getText(_columnIndexOfOutboxClientId)
          }
          _item =
              DecisionEntity(_tmpId,_tmpAt,_tmpQuestUid,_tmpQuestTitle,_tmpAction,_tmpActor,_tmpReason,_tmpDetail,_tmpPrevJson,_tmpUndone,_tmpOutboxClientId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markUndone(id: Long) {
    val _sql: String = "UPDATE decisions SET undone = 1 WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __Action_enumToString(_value: Action): String = when (_value) {
    Action.START -> "START"
    Action.DONE -> "DONE"
    Action.SWAP -> "SWAP"
    Action.DEFER -> "DEFER"
    Action.DROP -> "DROP"
    Action.UNDO -> "UNDO"
    Action.ADD -> "ADD"
    Action.ANSWER -> "ANSWER"
    Action.RESCHEDULE -> "RESCHEDULE"
    Action.DELETE -> "DELETE"
    Action.REOPEN -> "REOPEN"
    Action.DELEGATE -> "DELEGATE"
    Action.LOCK -> "LOCK"
    Action.UNLOCK -> "UNLOCK"
    Action.CANCEL -> "CANCEL"
    Action.REPEAT -> "REPEAT"
  }

  private fun __Action_stringToEnum(_value: String): Action = when (_value) {
    "START" -> Action.START
    "DONE" -> Action.DONE
    "SWAP" -> Action.SWAP
    "DEFER" -> Action.DEFER
    "DROP" -> Action.DROP
    "UNDO" -> Action.UNDO
    "ADD" -> Action.ADD
    "ANSWER" -> Action.ANSWER
    "RESCHEDULE" -> Action.RESCHEDULE
    "DELETE" -> Action.DELETE
    "REOPEN" -> Action.REOPEN
    "DELEGATE" -> Action.DELEGATE
    "LOCK" -> Action.LOCK
    "UNLOCK" -> Action.UNLOCK
    "CANCEL" -> Action.CANCEL
    "REPEAT" -> Action.REPEAT
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
