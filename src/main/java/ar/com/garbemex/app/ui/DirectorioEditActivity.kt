/*
 * Edits one directorio entry on a form built in code. onCreate chooses create or edit mode from
 * the "id" extra, buildForm adds a provincia Spinner and tagged EditTexts to formContainer, and in
 * edit mode loadEntry fills them from the local DAO. saveEntry reads the fields back by tag,
 * builds a DirectorioEntry and hands it to the repository off the main thread. confirmDelete
 * removes the entry after a dialog. entryId and isNew hold the shared mode state, and a first save
 * switches a new screen into edit mode.
 */
package ar.com.garbemex.app.ui

import android.os.Bundle
import android.text.InputType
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
import ar.com.garbemex.app.data.dao.DirectorioDao
import ar.com.garbemex.app.data.entities.DirectorioEntry
import ar.com.garbemex.app.databinding.ActivityEditBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirectorioEditActivity : AppCompatActivity() {

    private lateinit var b: ActivityEditBinding
    private lateinit var repo: DCRepository
    /**
     * Lazy, and only loadEntry uses it, so create mode never calls DCDatabase.getInstance.
     */
    private val dao: DirectorioDao by lazy { DCDatabase.getInstance(this).directorioDao() }
    /**
     * Null exactly while isNew is true. saveEntry sets both after the first save.
     */
    private var entryId: String? = null
    private var isNew = true

    /** Index 0 is the empty "none" option, shown as the spinner's placeholder. */
    private val provincias = listOf("", "NACIONAL", "BUENOS AIRES", "CATAMARCA", "CHACO", "CHUBUT",
        "CIUDAD DE BUENOS AIRES", "CORDOBA", "CORRIENTES", "ENTRE RIOS", "FORMOSA", "JUJUY",
        "LA PAMPA", "LA RIOJA", "MENDOZA", "MISIONES", "NEUQUEN", "RIO NEGRO", "SALTA",
        "SAN JUAN", "SAN LUIS", "SANTA CRUZ", "SANTA FE", "SANTIAGO DEL ESTERO",
        "TIERRA DEL FUEGO", "TUCUMAN")

    /** Text fields of DirectorioEntry, by tag, with their hints. */
    private val fields = listOf(
        "municipio" to "Municipio", "localidad" to "Localidad", "denominacion" to "Denominacion",
        "domicilio" to "Domicilio", "telefono" to "Telefono", "email" to "Email",
        "website" to "Sitio web", "instagram" to "Instagram", "facebook" to "Facebook"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityEditBinding.inflate(layoutInflater)
        setContentView(b.root)
        repo = DCRepository(this)
        entryId = intent.getStringExtra("id")
        // A missing "id" extra means a new entry. Any string means edit mode, even one with no
        // stored entry.
        isNew = entryId == null

        b.titleText.text = if (isNew) "Nueva Entrada" else "Editar Entrada"
        b.backButton.setOnClickListener { finish() }
        b.deleteButton.visibility = if (isNew) View.GONE else View.VISIBLE
        // buildForm must run before loadEntry, which finds the inputs by tag and would find
        // nothing in an empty container.
        buildForm()
        if (!isNew) {
            loadEntry()
            b.deleteButton.setOnClickListener { confirmDelete() }
        }
        b.saveButton.setOnClickListener { saveEntry() }
    }

    private fun buildForm() {
        val c = b.formContainer
        // Clearing first keeps each tag unique, since lookups return the first view with a given
        // tag.
        c.removeAllViews()
        addSpinner(c, "provincia", "Provincia", provincias)
        for ((tag, hint) in fields) addField(c, tag, hint)
        addField(c, "comentario", "Comentario", multiline = true)
    }

    private fun addField(container: LinearLayout, tag: String, hint: String, multiline: Boolean = false) {
        val et = EditText(this)
        et.tag = tag; et.hint = hint
        et.setBackgroundResource(R.drawable.input_bg)
        // Padding and margin are raw pixels, so their on-screen size varies with screen density.
        et.setPadding(32, 24, 32, 24)
        et.textSize = 15f
        // Multiline fields show 3 to 8 lines and accept line breaks. Other fields keep EditText's
        // default input type.
        if (multiline) { et.minLines = 3; et.maxLines = 8; et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        p.bottomMargin = 24; container.addView(et, p)
    }

    private fun addSpinner(container: LinearLayout, tag: String, hint: String, options: List<String>) {
        val spinner = Spinner(this)
        spinner.tag = tag
        val labels = options.toMutableList()
        // labels is a copy with only index 0 renamed, for example to "-- Provincia --", so spinner
        // positions match the options list one to one. options must not be empty.
        if (labels[0].isEmpty()) labels[0] = "-- $hint --"
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        spinner.setBackgroundResource(R.drawable.input_bg)
        spinner.setPadding(32, 24, 32, 24)
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        p.bottomMargin = 24; container.addView(spinner, p)
    }

    private fun loadEntry() {
        CoroutineScope(Dispatchers.Main).launch {
            // If no entry has this id, the form stays empty.
            val e = withContext(Dispatchers.IO) { dao.getById(entryId!!) } ?: return@launch
            findField("municipio")?.setText(e.municipio); findField("localidad")?.setText(e.localidad)
            findField("denominacion")?.setText(e.denominacion); findField("domicilio")?.setText(e.domicilio)
            findField("telefono")?.setText(e.telefono); findField("email")?.setText(e.email)
            findField("website")?.setText(e.website); findField("instagram")?.setText(e.instagram)
            findField("facebook")?.setText(e.facebook); findField("comentario")?.setText(e.comentario)
            // An empty provincia maps to 0, the placeholder. A value not in the list gives -1 and
            // leaves the spinner on its default position, so a later save stores it as empty.
            val idx = provincias.indexOf(e.provincia)
            if (idx >= 0) b.formContainer.findViewWithTag<Spinner>("provincia")?.setSelection(idx)
        }
    }

    private fun findField(tag: String) = b.formContainer.findViewWithTag<EditText>(tag)

    /**
     * Trimmed text of a field, or an empty string when no view has that tag.
     */
    private fun text(tag: String) = findField(tag)?.text?.toString()?.trim() ?: ""

    private fun saveEntry() {
        val denominacion = text("denominacion")
        // Only denominacion is required. Every other field may be saved empty.
        if (denominacion.isBlank()) { Toast.makeText(this, "La denominacion es obligatoria", Toast.LENGTH_SHORT).show(); return }
        // A missing spinner counts as position 0. For example, choosing CHACO gives position 4 and
        // stores provincias[4], "CHACO".
        val provIdx = b.formContainer.findViewWithTag<Spinner>("provincia")?.selectedItemPosition ?: 0
        // Position 0 is the placeholder, stored as an empty provincia.
        val provincia = if (provIdx > 0) provincias[provIdx] else ""
        // An existing entry keeps its id, so saving updates the same record.
        val id = entryId ?: repo.generateId("dir")
        val entry = DirectorioEntry(
            id = id, provincia = provincia, municipio = text("municipio"), localidad = text("localidad"),
            denominacion = denominacion, domicilio = text("domicilio"), telefono = text("telefono"),
            email = text("email"), website = text("website"), instagram = text("instagram"),
            facebook = text("facebook"), comentario = text("comentario")
        )

        // Stays disabled until the repository call returns, so a second tap cannot start another
        // save in the meantime.
        b.saveButton.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            // The returned Boolean only selects the message: true reports a server save, false a
            // local save pending sync.
            val online = repo.saveDirectorioEntry(entry)
            withContext(Dispatchers.Main) {
                b.saveButton.isEnabled = true
                val msg = if (online) "Guardado en servidor" else "Guardado local - pendiente de sync"
                Toast.makeText(this@DirectorioEditActivity, msg, Toast.LENGTH_SHORT).show()
                b.statusText.text = msg; b.statusText.visibility = View.VISIBLE
                // After the first save the screen switches to edit mode with a working delete.
                if (isNew) {
                    entryId = entry.id; isNew = false
                    b.deleteButton.visibility = View.VISIBLE
                    b.titleText.text = "Editar Entrada"
                    b.deleteButton.setOnClickListener { confirmDelete() }
                }
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this).setTitle("Eliminar").setMessage("Eliminar esta entrada?")
            .setPositiveButton("Si") { _, _ ->
                CoroutineScope(Dispatchers.IO).launch {
                    // entryId is set here, because delete is wired only in edit mode or after a
                    // first save, and both of those assign it.
                    repo.deleteDirectorioEntry(entryId!!)
                    // finish runs on the main thread only after deleteDirectorioEntry returns.
                    withContext(Dispatchers.Main) { Toast.makeText(this@DirectorioEditActivity, "Eliminado", Toast.LENGTH_SHORT).show(); finish() }
                }
            }.setNegativeButton("No", null).show()
    }
}
