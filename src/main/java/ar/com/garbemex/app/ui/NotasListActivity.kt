/*
 * Shows notes from the local database as a list that can be searched and filtered by province, and
 * opens NotasEditActivity when a row or the add button is tapped. loadData reads every note and
 * the province list on the IO dispatcher, rebuilds the province spinner and then calls
 * applyFilter. Changes to the search text and spinner selections also call applyFilter, which maps
 * the matching notes into EntryItem rows for EntryAdapter. Pull-to-refresh runs the repository's
 * pullAll before reloading, and any exception from it is caught so the indicator is still cleared.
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
import ar.com.garbemex.app.data.dao.NotasDao
import ar.com.garbemex.app.data.entities.NotaItem
import ar.com.garbemex.app.databinding.ActivityListBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotasListActivity : AppCompatActivity() {
    private lateinit var b: ActivityListBinding
    private val dao: NotasDao by lazy { DCDatabase.getInstance(this).notasDao() }
    private lateinit var repo: DCRepository
    private var allItems: List<NotaItem> = emptyList()
    private var filteredItems: List<NotaItem> = emptyList()
    /**
     * An empty string means no province filter, which is what spinner position 0 selects.
     */
    private var selectedProvincia: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)
        repo = DCRepository(this)

        b.titleText.text = "Notas"
        b.backButton.setOnClickListener { finish() }

        b.recyclerView.layoutManager = LinearLayoutManager(this)
        b.recyclerView.adapter = EntryAdapter(emptyList()) { item ->
            val i = Intent(this, NotasEditActivity::class.java)
            i.putExtra("id", item.id)
            startActivity(i)
        }

        b.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { applyFilter() }
        })

        b.provinciaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Position 0 is the "Todas las provincias" entry that loadData adds at the front,
                // so choosing it clears the filter instead of matching that label.
                selectedProvincia = if (pos == 0) "" else parent?.getItemAtPosition(pos).toString()
                applyFilter()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        b.swipeRefresh.setOnRefreshListener {
            CoroutineScope(Dispatchers.IO).launch {
                try { repo.pullAll() } catch (_: Exception) {}
                withContext(Dispatchers.Main) { b.swipeRefresh.isRefreshing = false; loadData() }
            }
        }

        b.addFab.setOnClickListener {
            startActivity(Intent(this, NotasEditActivity::class.java))
        }

        loadData()
    }

    /**
     * Reloads each time the screen comes back so that notes saved in the edit screen show up, and
     * since onResume also runs right after onCreate, data loads twice at startup.
     */
    override fun onResume() { super.onResume(); loadData() }

    private fun loadData() {
        CoroutineScope(Dispatchers.Main).launch {
            allItems = withContext(Dispatchers.IO) { dao.getAll() }
            val provincias = withContext(Dispatchers.IO) { dao.getProvincias() }
            val spinnerAdapter = ArrayAdapter(this@NotasListActivity,
                android.R.layout.simple_spinner_dropdown_item, mutableListOf("Todas las provincias").apply { addAll(provincias) })
            b.provinciaSpinner.adapter = spinnerAdapter
            // Restores the previous choice after the adapter is replaced, and the +1 allows for
            // the prepended entry: with provincias [A, B] and B selected the position is 1+1=2,
            // while an empty or no longer listed province gives -1+1=0, meaning all.
            b.provinciaSpinner.setSelection(provincias.indexOf(selectedProvincia) + 1)
            b.countText.text = "${allItems.size} notas"
            applyFilter()
        }
    }

    private fun applyFilter() {
        val query = b.searchInput.text.toString().trim().lowercase()
        // A note is kept only when both tests pass, so with no province and an empty query every
        // note is shown; the query is trimmed and matched as a case-insensitive substring of
        // title, text, category or province.
        filteredItems = allItems.filter { item ->
            val matchProv = selectedProvincia.isEmpty() || item.provincia == selectedProvincia
            val matchSearch = query.isEmpty() ||
                item.titulo.lowercase().contains(query) ||
                item.texto.lowercase().contains(query) ||
                item.categoria.lowercase().contains(query) ||
                item.provincia.lowercase().contains(query)
            matchProv && matchSearch
        }
        // Reuse EntryAdapter for display
        val adapter = b.recyclerView.adapter as EntryAdapter
        // Each row shows the category, or the province when the category is blank, and only the
        // first 100 characters of the text.
        adapter.updateList(filteredItems.map { item ->
            EntryItem(
                item.id, item.categoria.ifBlank { item.provincia }, item.titulo,
                item.texto.take(100), item.fecha
            )
        })
        b.emptyText.visibility = if (filteredItems.isEmpty()) View.VISIBLE else View.GONE
        // Replaces the plain total set in loadData, for example "3 de 10" when 3 of 10 notes
        // match.
        b.countText.text = "${filteredItems.size} de ${allItems.size}"
    }
}
