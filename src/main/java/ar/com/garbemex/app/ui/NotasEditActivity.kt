/*
 * Creates or edits one note. The form's text fields and spinners are built at runtime and found
 * again by tag strings, so buildForm, loadItem, setSpinner and saveItem must all use the same
 * tags. When an "id" extra is given, the form is filled from the local database; saving goes
 * through the repository. Whether the screen is in create or edit mode is held in itemId and
 * isNew. Database and repository calls run on the IO dispatcher, and every view update goes back
 * to the main dispatcher.
 */
package ar.com.garbemex.app.ui

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import ar.com.garbemex.app.R
import ar.com.garbemex.app.data.DCDatabase
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.data.entities.NotaItem
import ar.com.garbemex.app.databinding.ActivityEditBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotasEditActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEditBinding
    private lateinit var repo: DCRepository
    /**
     * Only loadItem reads through this DAO; saving and deleting go through repo instead.
     */
    private val dao by lazy { DCDatabase.getInstance(this).notasDao() }
    /**
     * Null means a new note; this is set once a new note has been saved, after which isNew becomes
     * false.
     */
    private var itemId: String? = null
    private var isNew = true

    /**
     * Index 0 is the empty "no choice" entry. saveItem maps the spinner position straight to this
     * list, so the spinner labels must stay in the same order.
     */
    private val categorias = listOf("", "CAPACITACION", "EMERGENCIA", "INSTITUCIONAL", "PREVENCION", "OTRO")
    /**
     * Also indexed by spinner position in saveItem. For example, position 2 saves "BUENOS AIRES"
     * and position 0 saves "".
     */
    private val provincias = listOf("", "NACIONAL", "BUENOS AIRES", "CATAMARCA", "CHACO", "CHUBUT",
        "CIUDAD DE BUENOS AIRES", "CORDOBA", "CORRIENTES", "ENTRE RIOS", "FORMOSA", "JUJUY",
        "LA PAMPA", "LA RIOJA", "MENDOZA", "MISIONES", "NEUQUEN", "RIO NEGRO", "SALTA",
        "SAN JUAN", "SAN LUIS", "SANTA CRUZ", "SANTA FE", "SANTIAGO DEL ESTERO",
        "TIERRA DEL FUEGO", "TUCUMAN")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repo = DCRepository(this)
        itemId = intent.getStringExtra("id")
        isNew = itemId == null

        binding.titleText.text = if (isNew) "Nueva Nota" else "Editar Nota"
        binding.backButton.setOnClickListener { finish() }
        binding.deleteButton.visibility = if (isNew) View.GONE else View.VISIBLE
        // Must run before loadItem, which finds the fields by tag in this container.
        buildForm()
        if (!isNew) {
            loadItem()
            // For a new note there is no delete listener yet; saveItem attaches it after the first
            // save.
            binding.deleteButton.setOnClickListener { confirmDelete() }
        }
        binding.saveButton.setOnClickListener { saveItem() }
    }

    private fun buildForm() {
        val c = binding.formContainer
        // Clearing first keeps tags unique; findViewWithTag would otherwise return the first of
        // any duplicates.
        c.removeAllViews()
        addField(c, "fecha", "Fecha (YYYY-MM-DD)")
        addSpinner(c, "provincia", "Provincia", provincias)
        addSpinner(c, "categoria", "Categoria", categorias)
        addField(c, "titulo", "Titulo")
        addField(c, "texto", "Texto", multiline = true)
        addField(c, "imagen", "URL de imagen")
        addField(c, "links", "Links (JSON array)")
    }

    private fun addField(container: LinearLayout, tag: String, hint: String, multiline: Boolean = false) {
        val et = EditText(this)
        et.tag = tag; et.hint = hint
        et.setBackgroundResource(R.drawable.input_bg)
        et.setPadding(32, 24, 32, 24)
        et.textSize = 15f
        if (multiline) { et.minLines = 4; et.maxLines = 10; et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        p.bottomMargin = 24; container.addView(et, p)
    }

    private fun addSpinner(container: LinearLayout, tag: String, hint: String, options: List<String>) {
        val spinner = android.widget.Spinner(this)
        spinner.tag = tag
        val labels = options.toMutableList()
        // An empty first option is shown as a placeholder label
        if (labels[0].isEmpty()) labels[0] = "-- $hint --"
        spinner.adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        spinner.setBackgroundResource(R.drawable.input_bg)
        spinner.setPadding(32, 24, 32, 24)
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        p.bottomMargin = 24; container.addView(spinner, p)
    }

    private fun loadItem() {
        CoroutineScope(Dispatchers.Main).launch {
            // itemId is non-null here because onCreate only calls this when isNew is false. If no
            // row matches, the form stays empty.
            val i = withContext(Dispatchers.IO) { dao.getById(itemId!!) } ?: return@launch
            findField("fecha")?.setText(i.fecha); findField("titulo")?.setText(i.titulo)
            findField("texto")?.setText(i.texto); findField("imagen")?.setText(i.imagen)
            findField("links")?.setText(i.links)
            setSpinner("provincia", provincias, i.provincia)
            setSpinner("categoria", categorias, i.categoria)
        }
    }

    private fun findField(tag: String) = binding.formContainer.findViewWithTag<EditText>(tag)

    private fun setSpinner(tag: String, options: List<String>, value: String?) {
        val spinner = binding.formContainer.findViewWithTag<android.widget.Spinner>(tag)
        // An empty stored value gives index 0, the placeholder. A value not in the list gives -1,
        // so the spinner stays where it is.
        val idx = options.indexOf(value)
        if (idx >= 0 && spinner != null) spinner.setSelection(idx)
    }

    private fun saveItem() {
        val titulo = findField("titulo")?.text?.toString()?.trim() ?: ""
        if (titulo.isBlank()) { Toast.makeText(this, "El titulo es obligatorio", Toast.LENGTH_SHORT).show(); return }
        // A blank date falls back to today in yyyy-MM-dd; Locale.US keeps the digits ASCII.
        val fecha = findField("fecha")?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val provSpinner = binding.formContainer.findViewWithTag<android.widget.Spinner>("provincia")
        val provIdx = provSpinner?.selectedItemPosition ?: 0
        // Position 0 is the placeholder label, so it is stored as "" rather than as the label
        // text.
        val provincia = if (provIdx > 0) provincias[provIdx] else ""
        val catSpinner = binding.formContainer.findViewWithTag<android.widget.Spinner>("categoria")
        val catIdx = catSpinner?.selectedItemPosition ?: 0
        val categoria = if (catIdx > 0) categorias[catIdx] else ""
        // Reusing the existing id makes a save replace the same note; a new id is only requested
        // from the repository when none is set.
        val id = itemId ?: repo.generateId("nota")
        val texto = findField("texto")?.text?.toString()?.trim() ?: ""
        val imagen = findField("imagen")?.text?.toString()?.trim() ?: ""
        // A blank field stores an empty JSON array.
        val links = findField("links")?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "[]"
        val item = NotaItem(id, fecha, provincia, categoria, titulo, texto, imagen, links)

        // Disabled so repeated taps cannot start more saves until this one reports back.
        binding.saveButton.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            // The boolean picks the message below: true is shown as saved on the server, false as
            // saved locally and waiting for sync.
            val online = repo.saveNotaItem(item)
            withContext(Dispatchers.Main) {
                binding.saveButton.isEnabled = true
                val msg = if (online) "Guardado en servidor" else "Guardado local - pendiente de sync"
                Toast.makeText(this@NotasEditActivity, msg, Toast.LENGTH_SHORT).show()
                binding.statusText.text = msg; binding.statusText.visibility = View.VISIBLE
                // After a new note's first save, the screen switches to edit mode so a later save
                // reuses item.id instead of generating another id.
                if (isNew) { itemId = item.id; isNew = false; binding.deleteButton.visibility = View.VISIBLE; binding.titleText.text = "Editar Nota"; binding.deleteButton.setOnClickListener { confirmDelete() } }
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this).setTitle("Eliminar").setMessage("Eliminar esta nota?")
            .setPositiveButton("Si") { _, _ ->
                CoroutineScope(Dispatchers.IO).launch {
                    // itemId is non-null because the delete listener is only attached in edit mode
                    // or after saveItem has set itemId.
                    repo.deleteNotaItem(itemId!!)
                    withContext(Dispatchers.Main) { Toast.makeText(this@NotasEditActivity, "Eliminado", Toast.LENGTH_SHORT).show(); finish() }
                }
            }.setNegativeButton("No", null).show()
    }
}
