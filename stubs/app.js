// Painel da loja: shows that the UI files came through.
document.getElementById('estado').textContent = 'Painel pronto.';
