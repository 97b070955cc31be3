/*
 * Creates or edits one normativa record through a form that is built at runtime. onCreate reads
 * the optional "id" extra to pick new or edit mode, then builds tagged EditText and Spinner views;
 * in edit mode it then loads the stored record into them. Every later read or write finds a view
 * by its tag, so buildForm must run before loadItem and saveItem. Saving reads the views into a
 * NormativaItem and hands it to the repository off the main thread. After a new item's first save,
 * the screen switches to edit mode, and deleting asks for confirmation before closing the
 * activity.
 */
package ar.com.garbemex.app.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ar.com.garbemex.app.R
import ar.com.garbemex.app.data.DCDatabase
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.data.dao.NormativaDao
import ar.com.garbemex.app.data.entities.NormativaItem
import ar.com.garbemex.app.databinding.ActivityEditBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NormativaEditActivity : AppCompatActivity() {

    private lateinit var b: ActivityEditBinding
    private lateinit var repo: DCRepository
    /**
     * Used only by loadItem; the database lookup first happens inside its IO block.
     */
    private val dao: NormativaDao by lazy { DCDatabase.getInstance(this).normativaDao() }
    /**
     * Null means the record does not exist yet; isNew follows this value until the first save sets
     * both.
     */
    private var itemId: String? = null
    private var isNew = true

    /**
     * The empty first entry becomes the hint label in addSpinner, so spinner positions equal
     * indices in these lists; setSpinner and saveItem rely on that, and reordering an entry
     * changes which value gets stored.
     */
    private val tipos = listOf("", "DECRETO", "LEY", "RESOLUCION", "DISPOSICION", "ORDENANZA", "OTRO")
    private val origenes = listOf("", "LT", "LP", "PP")
    private val provincias = listOf("", "NACIONAL", "BUENOS AIRES", "CATAMARCA", "CHACO", "CHUBUT",
        "CIUDAD DE BUENOS AIRES", "CORDOBA", "CORRIENTES", "ENTRE RIOS", "FORMOSA", "JUJUY",
        "LA PAMPA", "LA RIOJA", "MENDOZA", "MISIONES", "NEUQUEN", "RIO NEGRO", "SALTA",
        "SAN JUAN", "SAN LUIS", "SANTA CRUZ", "SANTA FE", "SANTIAGO DEL ESTERO",
        "TIERRA DEL FUEGO", "TUCUMAN")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityEditBinding.inflate(layoutInflater)
        setContentView(b.root)
        repo = DCRepository(this)

        itemId = intent.getStringExtra("id")
        isNew = itemId == null

        b.titleText.text = if (isNew) "Nueva Normativa" else "Editar Normativa"
        b.backButton.setOnClickListener { finish() }
        b.deleteButton.visibility = if (isNew) View.GONE else View.VISIBLE

        buildForm()

        // The delete listener is attached only when an id exists, which is what lets confirmDelete
        // use itemId!!.
        if (!isNew) {
            loadItem()
            b.deleteButton.setOnClickListener { confirmDelete() }
        }

        b.saveButton.setOnClickListener { saveItem() }
    }

    private fun buildForm() {
        val c = b.formContainer
        // Clearing first keeps each tag unique, since findViewWithTag returns only one match.
        c.removeAllViews()
        addField(c, "fecha", "Fecha (YYYY-MM-DD)")
        addField(c, "fecha_label", "Fecha descriptiva")
        addSpinner(c, "provincia", "Provincia", provincias)
        addSpinner(c, "tipo", "Tipo", tipos)
        addSpinner(c, "origen", "Origen", origenes)
        addField(c, "titulo", "Titulo")
        addField(c, "descripcion", "Descripcion", multiline = true)
        addField(c, "tags", "Tags (JSON array)")
        addField(c, "links", "Links (JSON array)")
    }

    /**
     * The tag is the key that findField later uses to read or fill this field.
     */
    private fun addField(container: LinearLayout, tag: String, hint: String, multiline: Boolean = false) {
        val et = EditText(this)
        et.tag = tag
        et.hint = hint
        et.setBackgroundResource(R.drawable.input_bg)
        et.setPadding(32, 24, 32, 24)
        et.textSize = 15f
        if (multiline) {
            et.minLines = 3
            et.maxLines = 8
            // Without the multi-line flag, the min and max line counts would not let Enter start
            // new lines.
            et.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.bottomMargin = 24
        container.addView(et, lp)
    }

    private fun addSpinner(container: LinearLayout, tag: String, hint: String, options: List<String>) {
        val labels = options.toMutableList()
        // An empty first option stands for "nothing selected" and shows the hint instead
        if (labels[0].isEmpty()) labels[0] = "-- $hint --"
        val sp = Spinner(this)
        sp.tag = tag
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        sp.setBackgroundResource(R.drawable.input_bg)
        sp.setPadding(32, 24, 32, 24)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.bottomMargin = 24
        container.addView(sp, lp)
    }

    private fun loadItem() {
        CoroutineScope(Dispatchers.Main).launch {
            // itemId!! holds because loadItem runs only in edit mode; if no row is found, the form
            // stays empty.
            val item = withContext(Dispatchers.IO) { dao.getById(itemId!!) } ?: return@launch
            findField("fecha")?.setText(item.fecha)
            findField("fecha_label")?.setText(item.fecha_label)
            findField("titulo")?.setText(item.titulo)
            findField("descripcion")?.setText(item.descripcion)
            findField("tags")?.setText(item.tags)
            findField("links")?.setText(item.links)
            setSpinner("provincia", provincias, item.provincia)
            setSpinner("tipo", tipos, item.tipo)
            setSpinner("origen", origenes, item.origen)
        }
    }

    private fun findField(tag: String): EditText? = b.formContainer.findViewWithTag(tag)
    /**
     * A value missing from the list leaves the selection unchanged, and "" matches index 0, the
     * hint; for example, tipo "LEY" selects position 2.
     */
    private fun setSpinner(tag: String, options: List<String>, value: String) {
        val sp = b.formContainer.findViewWithTag<Spinner>(tag)
        val idx = options.indexOf(value)
        if (idx >= 0 && sp != null) sp.setSelection(idx)
    }

    private fun saveItem() {
        // The title is the only field that is required; whitespace alone counts as empty.
        val titulo = findField("titulo")?.text?.toString()?.trim() ?: ""
        if (titulo.isBlank()) {
            Toast.makeText(this, "El titulo es obligatorio", Toast.LENGTH_SHORT).show()
            return
        }

        // A blank date falls back to today's date; Locale.US keeps the digits ASCII whatever the
        // device locale.
        val fecha = findField("fecha")?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        val provinciaSpinner = b.formContainer.findViewWithTag<Spinner>("provincia")
        val pIdx = provinciaSpinner?.selectedItemPosition ?: 0
        // Position 0 is the hint: for provincia it maps to "NACIONAL", but for tipo and origen it
        // maps to "". For example, position 3 gives "CATAMARCA".
        val provincia = if (pIdx > 0) provincias[pIdx] else "NACIONAL"

        val tipoSpinner = b.formContainer.findViewWithTag<Spinner>("tipo")
        val tIdx = tipoSpinner?.selectedItemPosition ?: 0
        val tipo = if (tIdx > 0) tipos[tIdx] else ""

        val origenSpinner = b.formContainer.findViewWithTag<Spinner>("origen")
        val oIdx = origenSpinner?.selectedItemPosition ?: 0
        val origen = if (oIdx > 0) origenes[oIdx] else ""

        // Reusing the existing id makes the save update that record instead of adding a new one.
        val id = itemId ?: repo.generateId("norm")
        // Empty tags or links become "[]"; any other text is stored as typed, with no JSON check.
        val item = NormativaItem(
            id = id, fecha = fecha,
            fecha_label = findField("fecha_label")?.text?.toString()?.trim() ?: "",
            provincia = provincia, tipo = tipo, origen = origen, titulo = titulo,
            descripcion = findField("descripcion")?.text?.toString()?.trim() ?: "",
            tags = findField("tags")?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "[]",
            links = findField("links")?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "[]"
        )

        // Disabling the button blocks a second submit until the repository answers.
        b.saveButton.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            // true means the item reached the server; false means it was kept locally for a later
            // sync.
            val online = repo.saveNormativaItem(item)
            withContext(Dispatchers.Main) {
                b.saveButton.isEnabled = true
                val msg = if (online) "Guardado en servidor" else "Guardado local - pendiente de sync"
                Toast.makeText(this@NormativaEditActivity, msg, Toast.LENGTH_SHORT).show()
                b.statusText.text = msg; b.statusText.visibility = View.VISIBLE
                // Adopting the generated id means the next save updates this record, and it also
                // makes deletion possible.
                if (isNew) {
                    itemId = item.id; isNew = false
                    b.deleteButton.visibility = View.VISIBLE
                    b.titleText.text = "Editar Normativa"
                    b.deleteButton.setOnClickListener { confirmDelete() }
                }
            }
        }
    }

    /**
     * Runs the delete on IO after the user confirms; "No" just closes the dialog.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("Eliminar").setMessage("Eliminar esta normativa?")
            .setPositiveButton("Si") { _, _ ->
                CoroutineScope(Dispatchers.IO).launch {
                    // itemId is non-null here because deletion is only wired up once an id is
                    // set, passed in or given by the first save.
                    repo.deleteNormativaItem(itemId!!)
                    // The toast and finish() must run on the main thread, so the code switches
                    // back after the delete.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@NormativaEditActivity, "Eliminado", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
            .setNegativeButton("No", null).show()
    }
}
