/*
 * Shows a searchable list of normativa records from the local database, filtered by free text and
 * by provincia. loadData fetches all items and the provincia names off the main thread, rebuilds
 * the spinner, then calls applyFilter. applyFilter also reruns whenever the search text or spinner
 * choice changes, reading allItems and selectedProvincia. Rows open NormativaEditActivity, and
 * pull-to-refresh asks the repository to pull data before reloading.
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
import ar.com.garbemex.app.data.entities.NormativaItem
import ar.com.garbemex.app.databinding.ActivityListBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NormativaListActivity : AppCompatActivity() {
    private lateinit var b: ActivityListBinding
    private lateinit var repo: DCRepository
    private val dao by lazy { DCDatabase.getInstance(this).normativaDao() }
    private var allItems = listOf<NormativaItem>()
    private var filteredItems = listOf<NormativaItem>()
    private var selectedProvincia = ""

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        b = ActivityListBinding.inflate(layoutInflater)
        setContentView(b.root)
        repo = DCRepository(this)
        b.titleText.text = "Normativa"
        b.backButton.setOnClickListener { finish() }
        b.recyclerView.layoutManager = LinearLayoutManager(this)
        // Row clicks pass the entry id as the "id" extra, so the editor opens that record; the add
        // button omits it.
        b.recyclerView.adapter = EntryAdapter(emptyList()) { entry ->
            val intent = Intent(this, NormativaEditActivity::class.java)
            intent.putExtra("id", entry.id)
            startActivity(intent)
        }

        b.searchInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(text:CharSequence?,start:Int,count:Int,after:Int){}
            override fun onTextChanged(text:CharSequence?,start:Int,before:Int,count:Int){}
            override fun afterTextChanged(s:Editable?){applyFilter()}
        })

        b.provinciaSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Position 0 is the "Todas las provincias" entry added in loadData, so it clears
                // the provincia filter rather than matching that text.
                selectedProvincia = if (pos == 0) "" else parent?.getItemAtPosition(pos).toString()
                applyFilter()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        b.swipeRefresh.setOnRefreshListener {
            CoroutineScope(Dispatchers.IO).launch {
                // An exception from the pull is dropped, so refreshing still stops and the list
                // reloads from the database.
                try { repo.pullAll() } catch(e: Exception) {}
                withContext(Dispatchers.Main) { b.swipeRefresh.isRefreshing=false; loadData() }
            }
        }
        b.addFab.setOnClickListener {
            startActivity(Intent(this, NormativaEditActivity::class.java))
        }
        loadData()
    }
    /**
     * Reloading here makes changes saved in the editor show on return.
     */
    override fun onResume(){super.onResume();loadData()}

    private fun loadData() {
        CoroutineScope(Dispatchers.Main).launch {
            allItems = withContext(Dispatchers.IO){dao.getAll()}
            // populate provincia spinner
            val provincias = withContext(Dispatchers.IO){dao.getProvincias()}
            val spinnerItems = mutableListOf("Todas las provincias"); spinnerItems.addAll(provincias)
            b.provinciaSpinner.adapter = ArrayAdapter(this@NormativaListActivity,
                android.R.layout.simple_spinner_dropdown_item, spinnerItems)
            // indexOf gives -1 when no provincia is chosen or it has disappeared, so selection
            // falls to position 0; otherwise +1 skips the leading "all" entry.
            b.provinciaSpinner.setSelection(provincias.indexOf(selectedProvincia) + 1)
            b.countText.text = "${allItems.size} items"
            applyFilter()
        }
    }

    private fun applyFilter() {
        // Both query and fields are lowercased, so "ley" matches a titulo "Ley General".
        val q = b.searchInput.text.toString().trim().lowercase()
        filteredItems = allItems.filter { item ->
            val matchProv = selectedProvincia.isEmpty() || item.provincia == selectedProvincia
            val matchSearch = q.isEmpty() ||
                item.titulo.lowercase().contains(q) ||
                item.descripcion.lowercase().contains(q) ||
                item.tipo.lowercase().contains(q) ||
                item.provincia.lowercase().contains(q)
            matchProv && matchSearch
        }
        (b.recyclerView.adapter as EntryAdapter).updateList(filteredItems.map {
            // The label falls back to provincia when tipo is blank, and only the first 100
            // characters of descripcion are shown.
            EntryItem(it.id, it.tipo.ifBlank{it.provincia}, it.titulo,
                it.descripcion.take(100), it.fecha_label)
        })
        b.emptyText.visibility = if (filteredItems.isEmpty()) View.VISIBLE else View.GONE
        // Reads as shown out of loaded, e.g. "3 de 12".
        b.countText.text = "${filteredItems.size} de ${allItems.size}"
    }
}
