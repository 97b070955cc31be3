/*
 * Shows a searchable list of directory entries read from the local database, narrowed by a
 * free-text query and a province spinner, and opens the edit screen for a tapped entry or for a
 * new one. loadData reads all entries and the province list off the main thread, rebuilds the
 * spinner and then calls applyFilter. The text watcher and spinner listener also call applyFilter,
 * which combines allItems, selectedProvincia and the search text and pushes matching rows to the
 * adapter. Swipe-to-refresh pulls through the repository before reloading, and onResume reloads so
 * changes made on the edit screen appear.
 */
package ar.com.garbemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import ar.com.garbemex.app.data.DCDatabase
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.data.dao.DirectorioDao
import ar.com.garbemex.app.data.entities.DirectorioEntry
import ar.com.garbemex.app.databinding.ActivityListBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirectorioListActivity : AppCompatActivity() {

    lateinit var b: ActivityListBinding

    lateinit var repo: DCRepository

    val dao: DirectorioDao by lazy { DCDatabase.getInstance(this).directorioDao() }

    private var allItems = listOf<DirectorioEntry>()

    private var filteredItems = listOf<DirectorioEntry>()

    /**
     * An empty string means no province filter; the value outlives reloads so loadData can restore
     * the spinner to the same province.
     */
    private var selectedProvincia = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)
        repo = DCRepository(this)

        b.titleText.text = "Directorio"
        b.backButton.setOnClickListener { finish() }

        b.recyclerView.layoutManager = LinearLayoutManager(this)
        b.recyclerView.adapter = EntryAdapter(emptyList()) { entry ->
            startActivity(Intent(this, DirectorioEditActivity::class.java).apply {
                putExtra("id", entry.id)
            })
        }

        b.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { applyFilter() }
        })

        b.provinciaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Position 0 is the "Todas las provincias" label prepended in loadData, so it
                // clears the filter rather than matching a province by that text.
                selectedProvincia = if (pos == 0) "" else parent?.getItemAtPosition(pos).toString()
                applyFilter()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        b.swipeRefresh.setOnRefreshListener {
            CoroutineScope(Dispatchers.IO).launch {
                // A failed pull still ends the refresh and reloads local data
                try { repo.pullAll() } catch (e: Exception) {}
                withContext(Dispatchers.Main) {
                    b.swipeRefresh.isRefreshing = false
                    loadData()
                }
            }
        }

        b.addFab.setOnClickListener {
            startActivity(Intent(this, DirectorioEditActivity::class.java))
        }

        loadData()
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    fun loadData() {
        CoroutineScope(Dispatchers.Main).launch {
            // The two DAO reads run one after another on the IO dispatcher, and the widget updates
            // below resume on Main.
            allItems = withContext(Dispatchers.IO) { dao.getAll() }
            val provincias = withContext(Dispatchers.IO) { dao.getProvincias() }
            val spinnerItems = mutableListOf("Todas las provincias")
            spinnerItems.addAll(provincias)
            b.provinciaSpinner.adapter = ArrayAdapter(this@DirectorioListActivity, android.R.layout.simple_spinner_dropdown_item, spinnerItems)
            // indexOf gives -1 when the saved province is not in the new list, so the +1 lands on
            // position 0, the all-provinces entry; if the province sits at index 2, the spinner
            // goes to 3.
            b.provinciaSpinner.setSelection(provincias.indexOf(selectedProvincia) + 1)
            // applyFilter, called next, replaces this text with the filtered-versus-total count.
            b.countText.text = "${allItems.size} entradas"
            applyFilter()
        }
    }

    private fun applyFilter() {
        // The query is trimmed and lowercased once and each field is lowercased per entry, so
        // matching is a case-insensitive substring test.
        val q = b.searchInput.text.toString().trim().lowercase()
        filteredItems = allItems.filter { e ->
            val matchProv = selectedProvincia.isEmpty() || e.provincia == selectedProvincia
            // An empty query matches every entry; otherwise the name, province, municipality or
            // phone must contain it.
            val matchSearch = q.isEmpty() || e.denominacion.lowercase().contains(q) ||
                    e.provincia.lowercase().contains(q) || e.municipio.lowercase().contains(q) ||
                    e.telefono.lowercase().contains(q)
            // Both tests must pass, e.g. province "Salta" with query "centro" keeps only Salta
            // entries with "centro" in one of those fields.
            matchProv && matchSearch
        }
        (b.recyclerView.adapter as EntryAdapter).updateList(
            filteredItems.map { EntryItem(it.id, it.provincia, it.denominacion, it.municipio + " - " + it.telefono, it.telefono) }
        )
        b.emptyText.visibility = if (filteredItems.isEmpty()) View.VISIBLE else View.GONE
        // Shown as filtered count over total, e.g. "3 de 40".
        b.countText.text = "${filteredItems.size} de ${allItems.size}"
    }
}
