/*
 * Holds a fixed table of navigation screen labels and spoken prompts in nine languages, keyed by
 * the English wording. To get a phrase, a caller finds the language code's position in LANGS and
 * reads that slot from the row that TABLE returns for the English key. Both values are read-only
 * properties, built once when the object is first touched. There are no methods, so a missing key
 * or unknown code is handled by the caller. Placeholders such as {n} and {t} stay in the
 * translated text for callers to fill in.
 */
package com.garvano.driver.nav.engine

/** Core navigation phrases. Lookup by English; each array follows the order of [LANGS]. */
object NavWords {
    /**
     * Being const, this must stay a compile-time String literal. Kotlin inlines its value into
     * every use site at compile time, so code compiled against an older value keeps that value
     * until it is rebuilt.
     */
    const val HASH = "9b7dc51857d788b8"
    /**
     * The position of a code here is the column index into every TABLE row. For example, "ru" is
     * at index 3, so TABLE["Cancel"]!![3] gives "Отмена", and "es" is at index 8, which gives
     * "Cancelar". A code that is not listed, such as "en", makes indexOf return -1. Using -1 as an
     * array index throws ArrayIndexOutOfBoundsException, so English must be served from the key
     * itself. Reordering, inserting or removing a code shifts every later index, so each row has
     * to be rearranged the same way in the same change.
     */
    val LANGS = listOf("fa","prs","ps","ru","tg","uz","uk","pa","es")
    /**
     * Keys are matched exactly, including case and punctuation, so "Speed limit" and "SPEED LIMIT"
     * are separate rows, and a lookup with a stray space returns null from Map.get. Keys starting
     * with "unit:" are tokens for unit labels rather than display text; for example, "unit:min" at
     * index 3 gives "мин". Rows that contain {n} or {t} keep the same token in every language. A
     * caller that reads index 8 of "Faster route found. It saves {n} minutes." and replaces {n}
     * with 7 gets "Se encontró una ruta más rápida. Ahorra 7 minutos.". The rows are Array
     * instances shared by all lookups, so writing into one changes it for every later caller. The
     * fa and prs columns often hold identical text, but they are separate entries and must be
     * edited individually.
     */
    val TABLE: Map<String, Array<String>> = mapOf(
        "End trip?" to arrayOf("سفر تمام شود؟","سفر تمام شود؟","سفر پای ته ورسوئ؟","Завершить рейс?","Сафар ба охир расад?","Safar tugatilsinmi?","Завершити рейс?","ਸਫ਼ਰ ਖਤਮ ਕਰੀਏ?","¿Terminar viaje?"),
        "End navigation" to arrayOf("پایان مسیریابی","پایان مسیریابی","لارښوونه پای ته ورسوئ","Завершить навигацию","Анҷоми роҳнамо","Navigatsiyani tugatish","Завершити навігацію","ਨੈਵੀਗੇਸ਼ਨ ਬੰਦ ਕਰੋ","Terminar navegación"),
        "Keep driving" to arrayOf("به رانندگی ادامه بده","به دریوری ادامه بدهید","چلولو ته دوام ورکړئ","Можно ехать дальше","Ронданро давом диҳед","Yo‘lda davom eting","Можна їхати далі","ਗੱਡੀ ਚਲਾਉਂਦੇ ਰਹੋ","Siga manejando"),
        "End" to arrayOf("پایان","پایان","پای","Завершить","Анҷом","Tugatish","Завершити","ਬੰਦ ਕਰੋ","Terminar"),
        "Overview" to arrayOf("نمای کلی","نمای کلی","عمومي لید","Обзор","Намои умумӣ","Umumiy ko'rinish","Огляд","ਪੂਰਾ ਰੂਟ","Vista general"),
        "Add stop" to arrayOf("افزودن توقف","افزودن توقف","تمځای زیات کړئ","Добавить остановку","Илова кардани истгоҳ","To'xtash qo'shish","Додати зупинку","ਸਟਾਪ ਜੋੜੋ","Agregar parada"),
        "Re-center" to arrayOf("برگشت به موقعیت من","برگشت به موقعیت من","بېرته زما ځای ته","Центрировать","Ба марказ","Markazga qaytarish","Центрувати","ਮੁੜ ਵਿਚਕਾਰ ਕਰੋ","Recentrar"),
        "Rerouting" to arrayOf("مسیریابی دوباره","مسیریابی دوباره","لار بیا جوړېږي","Перестраиваю маршрут","Роҳи нав сохта мешавад","Yo‘l qayta tuzilmoqda","Перебудова маршруту","ਨਵਾਂ ਰੂਟ ਬਣ ਰਿਹਾ ਹੈ","Recalculando ruta"),
        "Faster route found" to arrayOf("مسیر سریع‌تری پیدا شد","مسیر سریع‌تری پیدا شد","چټکه لار وموندل شوه","Найден более быстрый маршрут","Масири тезтар ёфт шуд","Tezroq yo'nalish topildi","Знайдено швидший маршрут","ਤੇਜ਼ ਰਸਤਾ ਮਿਲਿਆ","Se encontró una ruta más rápida"),
        "Saves {n} min with traffic now" to arrayOf("با ترافیک فعلی {n} دقیقه صرفه‌جویی","با ترافیک فعلی {n} دقیقه صرفه‌جویی","د اوسني ټرافیک سره {n} دقیقې سپموي","Экономит {n} мин с учётом текущих пробок","Бо ҳаракати ҳозира {n} дақиқа сарфа мекунад","Hozirgi tirbandlik bilan {n} daqiqa tejaydi","Економить {n} хв з урахуванням заторів","ਹੁਣ ਦੇ ਟ੍ਰੈਫਿਕ ਨਾਲ {n} ਮਿੰਟ ਬਚਦੇ ਹਨ","Ahorra {n} min con el tráfico actual"),
        "Faster route found. It saves {n} minutes." to arrayOf("مسیر سریع‌تری پیدا شد. {n} دقیقه صرفه‌جویی می‌کند.","مسیر سریع‌تری پیدا شد. {n} دقیقه صرفه‌جویی می‌کند.","چټکه لار وموندل شوه. {n} دقیقې سپموي.","Найден более быстрый маршрут. Он экономит {n} минут.","Масири тезтар ёфт шуд. Он {n} дақиқа сарфа мекунад.","Tezroq yo'nalish topildi. U {n} daqiqa tejaydi.","Знайдено швидший маршрут. Він економить {n} хвилин.","ਤੇਜ਼ ਰਸਤਾ ਮਿਲਿਆ। ਇਹ {n} ਮਿੰਟ ਬਚਾਉਂਦਾ ਹੈ।","Se encontró una ruta más rápida. Ahorra {n} minutos."),
        "Switch" to arrayOf("تغییر مسیر","تغییر مسیر","لار بدله کړئ","Переключиться","Иваз кардан","Almashtirish","Перемкнути","ਬਦਲੋ","Cambiar"),
        "No thanks" to arrayOf("نه، ممنون","نه، تشکر","نه، مننه","Нет, спасибо","Не, ташаккур","Yo'q, rahmat","Ні, дякую","ਨਹੀਂ, ਧੰਨਵਾਦ","No, gracias"),
        "Mute" to arrayOf("بی‌صدا","بی‌صدا","غږ بندول","Заглушить","Бесадо","Ovozsiz","Заглушити","ਮਿਊਟ","Silenciar"),
        "Unmute" to arrayOf("روشن کردن میکروفون","روشن کردن میکروفون","مایکروفون چالانول","Включить микрофон","Микрофонро даргиронед","Mikrofonni yoqish","Увімкнути мікрофон","ਮਾਈਕ ਚਾਲੂ ਕਰੋ","Activar micrófono"),
        "You have arrived" to arrayOf("رسیدید","رسیدید","تاسو ورسېدئ","Вы прибыли","Шумо расидед","Yetib keldingiz","Ви прибули","ਤੁਸੀਂ ਪਹੁੰਚ ਗਏ ਹੋ","Ha llegado"),
        "You've arrived at stop {n}. Continuing to the next stop." to arrayOf("به توقف {n} رسیدید. ادامه به توقف بعدی.","به توقف {n} رسیدید. ادامه به توقف بعدی.","تاسو {n} تمځای ته ورسېدئ. راتلونکی تمځای ته دوام.","Вы прибыли на остановку {n}. Едем к следующей.","Шумо ба истгоҳи {n} расидед. Ба истгоҳи навбатӣ идома медиҳем.","{n}-to'xtashga yetib keldingiz. Keyingisiga davom etamiz.","Ви прибули на зупинку {n}. Їдемо до наступної.","ਤੁਸੀਂ ਸਟਾਪ {n} ਤੇ ਪਹੁੰਚ ਗਏ। ਅਗਲੇ ਸਟਾਪ ਵੱਲ ਜਾ ਰਹੇ ਹਾਂ।","Llegó a la parada {n}. Siguiendo a la próxima parada."),
        "Then" to arrayOf("بعد","بعد","بیا","Затем","Баъд","Keyin","Потім","ਫਿਰ","Luego"),
        "Low bridge" to arrayOf("پل کوتاه","پل پایین","ټیټ پل","Низкий мост","Пули паст","Past ko‘prik","Низький міст","ਨੀਵਾਂ ਪੁਲ","Puente bajo"),
        "Bridge lower than your truck" to arrayOf("پل از کامیون شما کوتاه‌تر است","پل از لاری شما پایین‌تر است","پل ستاسو له لارۍ ټیټ دی","Мост ниже вашего грузовика","Пул аз мошини шумо пасттар аст","Koʻprik yuk mashinangizdan past","Міст нижчий за вашу вантажівку","ਪੁਲ ਤੁਹਾਡੇ ਟਰੱਕ ਤੋਂ ਨੀਵਾਂ ਹੈ","Puente más bajo que su camión"),
        "Speed limit" to arrayOf("حداکثر سرعت","حداکثر سرعت","د سرعت حد","Ограничение скорости","Маҳдудияти суръат","Tezlik chegarasi","Обмеження швидкості","ਸਪੀਡ ਲਿਮਿਟ","Límite de velocidad"),
        "SPEED LIMIT" to arrayOf("حداکثر سرعت","حداکثر سرعت","د سرعت حد","ОГРАНИЧЕНИЕ СКОРОСТИ","МАҲДУДИЯТИ СУРЪАТ","TEZLIK CHEGARASI","ОБМЕЖЕННЯ ШВИДКОСТІ","ਸਪੀਡ ਲਿਮਿਟ","LÍMITE DE VELOCIDAD"),
        "Destination" to arrayOf("مقصد","مقصد","منزل","Пункт назначения","Мақсад","Borish manzili","Пункт призначення","ਮੰਜ਼ਿਲ","Destino"),
        "Remove" to arrayOf("حذف","حذف","لرې کړئ","Удалить","Хориҷ кардан","Chiqarish","Видалити","ਹਟਾਓ","Quitar"),
        "Stops" to arrayOf("توقف‌ها","توقف‌ها","تمځایونه","Остановки","Истгоҳҳо","To'xtash joylari","Зупинки","ਸਟਾਪ","Paradas"),
        "Arrive at stop {n}" to arrayOf("به توقف {n} می‌رسید","به توقف {n} می‌رسید","تمځای {n} ته رسېږئ","Прибытие на остановку {n}","Ба истгоҳи {n} мерасед","{n}-to'xtashga yetib borasiz","Прибуття до зупинки {n}","ਸਟਾਪ {n} 'ਤੇ ਪਹੁੰਚ ਜਾਓਗੇ","Llega a la parada {n}"),
        "Cancel" to arrayOf("لغو","لغو","لغوه کول","Отмена","Бекор","Bekor qilish","Скасувати","ਰੱਦ ਕਰੋ","Cancelar"),
        "Back" to arrayOf("برگشت","برگشت","شاته","Назад","Бозгашт","Orqaga","Назад","ਪਿੱਛੇ","Atrás"),
        "unit:min" to arrayOf("دقیقه","دقیقه","دقیقې","мин","дақ","daq","хв","ਮਿੰਟ","min"),
        "unit:h" to arrayOf("ساعت","ساعت","ساعت","ч","соат","soat","год","ਘੰਟੇ","h"),
        "unit:mi" to arrayOf("مایل","مایل","مایل","мили","мил","mil","милі","ਮੀਲ","millas"),
        "Searching…" to arrayOf("در حال جستجو…","در حال جستجو…","لټون روان دی…","Поиск…","Ҷустуҷӯ…","Qidirilmoqda…","Пошук…","ਖੋਜ ਰਹੇ ਹਾਂ…","Buscando…"),
        "Where to? Address, city or truck stop" to arrayOf("کجا می‌روید؟ آدرس، شهر یا توقفگاه کامیون","کجا می‌روید؟ آدرس، شهر یا توقفگاه لاری‌ها","چېرته؟ پته، ښار یا د لاریو تمځای","Адрес, город или трак-стоп","Ба куҷо? Суроға, шаҳр ё истгоҳи боркашҳо","Qayerga? Manzil, shahar yoki truck stop","Адреса, місто або трак-стоп","ਕਿੱਥੇ ਜਾਣਾ? ਪਤਾ, ਸ਼ਹਿਰ ਜਾਂ ਟਰੱਕ ਸਟਾਪ","¿A dónde? Dirección, ciudad o parada de camiones"),
        "All steps" to arrayOf("همه مراحل مسیر","همه مراحل مسیر","ټول ګامونه","Все шаги маршрута","Ҳамаи қадамҳои масир","Barcha yo'nalish qadamlari","Усі кроки маршруту","ਰੂਟ ਦੇ ਸਾਰੇ ਕਦਮ","Todos los pasos"),
        "Offline" to arrayOf("آفلاین","آفلاین","آفلاین","Нет связи","Офлайн","Oflayn","Немає зв’язку","ਆਫਲਾਈਨ","Sin conexión"),
        "No GPS signal" to arrayOf("سیگنال GPS نیست","سیگنال GPS نیست","د GPS سیګنال نشته","Нет сигнала GPS","Сигнали GPS нест","GPS signali yo'q","Немає сигналу GPS","GPS ਸਿਗਨਲ ਨਹੀਂ","Sin señal de GPS"),
        "Could not plan the route right now. Try again in a minute." to arrayOf("الان نشد مسیر را پیدا کنیم. یک دقیقه دیگر دوباره امتحان کنید.","حالا نتوانستیم مسیر را پیدا کنیم. یک دقیقه بعد دوباره کوشش کنید.","اوس مو لار پلان نه کړای شوه. یوه دقیقه وروسته بیا هڅه وکړئ.","Не удалось проложить маршрут. Попробуйте через минуту.","Ҳоло роҳро сохта натавонистем. Баъди як дақиқа боз кӯшиш кунед.","Hozir yo'nalishni rejalab bo'lmadi. Bir daqiqadan keyin qayta urinib ko'ring.","Зараз не вдалося прокласти маршрут. Спробуйте за хвилину.","ਇਸ ਵੇਲੇ ਰੂਟ ਨਹੀਂ ਬਣ ਸਕਿਆ। ਇੱਕ ਮਿੰਟ ਬਾਅਦ ਫਿਰ ਕੋਸ਼ਿਸ਼ ਕਰੋ।","No se pudo planear la ruta ahora. Intente de nuevo en un minuto."),
        "Accident" to arrayOf("تصادف","تصادف","پېښه","Авария","Садама","Avariya","ДТП","ਹਾਦਸਾ","Accidente"),
        "Road closed" to arrayOf("جاده بسته است","سرک بسته است","سړک بند دی","Дорога закрыта","Роҳ баста аст","Yo'l yopiq","Дорогу перекрито","ਸੜਕ ਬੰਦ","Camino cerrado"),
        "Lane closed" to arrayOf("خط بسته است","خط بسته است","کرښه بنده ده","Полоса закрыта","Хати роҳ баста аст","Yo'lak yopiq","Смугу закрито","ਲੇਨ ਬੰਦ ਹੈ","Carril cerrado"),
        "Construction" to arrayOf("تعمیرات جاده","ترمیمات سرک","د سړک جوړونه","Ремонт дороги","Таъмири роҳ","Ta'mirlash ishlari","Ремонт дороги","ਸੜਕ ਦਾ ਕੰਮ","Obras en el camino"),
        "Slow traffic" to arrayOf("ترافیک کند","ترافیک کند","ورو ټرافیک","Медленное движение","Ҳаракати суст","Sekin harakat","Повільний рух","ਹੌਲੀ ਟ੍ਰੈਫਿਕ","Tráfico lento"),
        "Traffic incident" to arrayOf("حادثه ترافیکی","حادثه ترافیکی","ټرافیکي پېښه","Происшествие","Ҳодисаи роҳ","Yo'l hodisasi","Подія на дорозі","ਟ੍ਰੈਫਿਕ ਘਟਨਾ","Incidente de tráfico"),
        "Traffic adds {n} min" to arrayOf("ترافیک {n} دقیقه اضافه می‌کند","ترافیک {n} دقیقه اضافه می‌کند","ټرافیک {n} دقیقې زیاتوي","Пробки: +{n} мин","Тирбандӣ {n} дақиқа илова мекунад","Tirbandlik {n} daq qo'shadi","Затори додають {n} хв","ਟ੍ਰੈਫਿਕ ਕਾਰਨ {n} ਮਿੰਟ ਵੱਧ","El tráfico agrega {n} min"),
        "Lanes" to arrayOf("لاین‌ها","لین‌ها","لېنونه","Полосы","Хатҳо","Qatorlar","Смуги","ਲੇਨਾਂ","Carriles"),
        "Exit" to arrayOf("خروجی","خروجی","وتنه","Съезд","Баромад","Chiqish","З'їзд","ਐਗਜ਼ਿਟ","Salida"),
        "Navigation is on" to arrayOf("مسیریابی روشن است","مسیریابی روشن است","لارښوونه فعاله ده","Навигация включена","Роҳнамоӣ фаъол аст","Navigatsiya yoqilgan","Навігацію ввімкнено","ਨੈਵੀਗੇਸ਼ਨ ਚਾਲੂ ਹੈ","La navegación está activada"),
        "Stop added. Route updated." to arrayOf("توقف اضافه شد. مسیر به‌روز شد.","توقف اضافه شد. مسیر به‌روز شد.","تمځای ورزیات شو. لار تازه شوه.","Остановка добавлена. Маршрут обновлён.","Истгоҳ илова шуд. Масир нав шуд.","To'xtash qo'shildi. Yo'nalish yangilandi.","Зупинку додано. Маршрут оновлено.","ਸਟਾਪ ਜੋੜਿਆ ਗਿਆ। ਰਸਤਾ ਅੱਪਡੇਟ ਹੋ ਗਿਆ।","Parada agregada. Ruta actualizada."),
        "Stop removed. Route updated." to arrayOf("توقف حذف شد. مسیر به‌روز شد.","توقف حذف شد. مسیر به‌روز شد.","تمځای لرې شو. لار تازه شوه.","Остановка удалена. Маршрут обновлён.","Истгоҳ хориҷ шуд. Масир нав шуд.","To'xtash olib tashlandi. Yo'nalish yangilandi.","Зупинку видалено. Маршрут оновлено.","ਸਟਾਪ ਹਟਾਇਆ ਗਿਆ। ਰਸਤਾ ਅੱਪਡੇਟ ਹੋ ਗਿਆ।","Parada eliminada. Ruta actualizada."),
        "Connect to the internet to search." to arrayOf("برای جستجو به اینترنت وصل شوید.","برای جستجو به انترنت وصل شوید.","د لټون لپاره انټرنېټ سره وصل شئ.","Для поиска нужен интернет.","Барои ҷустуҷӯ ба интернет пайваст шавед.","Qidirish uchun internetga ulaning.","Для пошуку потрібен інтернет.","ਲੱਭਣ ਲਈ ਇੰਟਰਨੈੱਟ ਨਾਲ ਜੁੜੋ।","Conéctese a internet para buscar."),
        "Map" to arrayOf("نقشه","نقشه","نقشه","Карта","Харита","Xarita","Карта","ਨਕਸ਼ਾ","Mapa"),
        "Close" to arrayOf("بستن","بستن","بندول","Закрыть","Пӯшидан","Yopish","Закрити","ਬੰਦ ਕਰੋ","Cerrar"),
        "Arrive {t}" to arrayOf("رسیدن {t}","رسیدن {t}","رسېدل {t}","Прибытие {t}","Расидан {t}","Yetib borish {t}","Прибуття {t}","ਪਹੁੰਚ {t}","Llegada {t}"),
        "Too many route checks. Try again in a few minutes." to arrayOf("درخواست مسیر خیلی زیاد شده. چند دقیقه دیگر دوباره امتحان کنید.","درخواست مسیر خیلی زیاد شده. چند دقیقه بعد دوباره کوشش کنید.","د لارې ډېرې کتنې وشوې. څو دقیقې وروسته بیا هڅه وکړئ.","Слишком много запросов маршрута. Попробуйте через несколько минут.","Санҷишҳои роҳ аз ҳад зиёд. Баъди чанд дақиқа боз кӯшиш кунед.","Yo'nalish juda ko'p tekshirildi. Bir necha daqiqadan keyin qayta urinib ko'ring.","Забагато перевірок маршруту. Спробуйте за кілька хвилин.","ਬਹੁਤ ਜ਼ਿਆਦਾ ਰੂਟ ਚੈੱਕ ਹੋ ਗਏ। ਕੁਝ ਮਿੰਟਾਂ ਬਾਅਦ ਫਿਰ ਕੋਸ਼ਿਸ਼ ਕਰੋ।","Demasiadas consultas de ruta. Intente de nuevo en unos minutos."),
        "Route updated." to arrayOf("مسیر به‌روز شد.","مسیر به‌روز شد.","لار تازه شوه.","Маршрут обновлён.","Масир нав шуд.","Yo'nalish yangilandi.","Маршрут оновлено.","ਰਸਤਾ ਅੱਪਡੇਟ ਹੋ ਗਿਆ।","Ruta actualizada."),
        "Road closed ahead. Rerouting." to arrayOf("جاده جلوتر بسته است. مسیر دوباره محاسبه می‌شود.","سرک جلوتر بسته است. مسیر دوباره محاسبه می‌شود.","مخکې سړک بند دی. لار بیا جوړېږي.","Впереди дорога закрыта. Перестраиваю маршрут.","Роҳ дар пеш баста аст. Масир аз нав сохта мешавад.","Oldinda yo'l yopiq. Yo'nalish qayta tuzilmoqda.","Попереду дорогу закрито. Перебудовую маршрут.","ਅੱਗੇ ਸੜਕ ਬੰਦ ਹੈ। ਰਸਤਾ ਦੁਬਾਰਾ ਬਣਾ ਰਹੇ ਹਾਂ।","Carretera cerrada adelante. Recalculando ruta."),
        "Weigh station" to arrayOf("ایستگاه وزن‌کشی","ایستگاه وزن (ترازو)","د تول ځای","Весовая","Нуқтаи вазнкашӣ","Tarozi punkti","Вагова станція","ਵੇਅ ਸਟੇਸ਼ਨ","Báscula"),
        "Low bridge ahead" to arrayOf("پل کوتاه در پیش است","پل پایین در پیش است","مخکې ټیټ پل","Впереди низкий мост","Дар пеш пули паст","Oldinda past koʻprik","Попереду низький міст","ਅੱਗੇ ਨੀਵਾਂ ਪੁਲ","Puente bajo adelante"),
        "Stop" to arrayOf("توقف","توقف","ودرول","Остановка","Истгоҳ","To'xtash joyi","Зупинка","ਸਟਾਪ","Detener"),
        "Next" to arrayOf("بعدی","بعدی","بل","Далее","Баъдӣ","Keyingi","Далі","ਅੱਗੇ","Siguiente"),
        "Route" to arrayOf("مسیر","مسیر","لار","Маршрут","Роҳ","Yo'nalish","Маршрут","ਰੂਟ","Ruta"),
        "Sound" to arrayOf("صدا","صدا","غږ","Звук","Овоз","Ovoz","Звук","ਆਵਾਜ਼","Sonido"),
        "Try again" to arrayOf("دوباره امتحان کن","دوباره کوشش کنید","بیا هڅه وکړئ","Повторить","Боз кӯшиш кунед","Qayta urinish","Спробувати ще","ਫਿਰ ਕੋਸ਼ਿਸ਼ ਕਰੋ","Intentar de nuevo"),
        "feet" to arrayOf("فوت","فوت","فټه","футов","фут","fut","футів","ਫੁੱਟ","pies"),
        "Hands-free only. Keep your eyes on the road." to arrayOf("فقط بدون دست (هندزفری). چشمتان به جاده باشد.","فقط بدون دست (هندزفری). چشم‌تان به سرک باشد.","یوازې پرته له لاسه (هینډزفری). سترګې مو په سړک وي.","Только громкая связь или гарнитура. Смотрите на дорогу.","Танҳо бе даст (гарнитура). Ба роҳ нигоҳ кунед.","Faqat qoʻllarsiz (garnitura). Koʻzingiz yoʻlda boʻlsin.","Лише гучний зв’язок або гарнітура. Дивіться на дорогу.","ਸਿਰਫ਼ ਹੈਂਡਸ-ਫ੍ਰੀ। ਨਜ਼ਰ ਸੜਕ ਉੱਤੇ ਰੱਖੋ।","Solo manos libres. Mantenga los ojos en el camino."),
        "My location" to arrayOf("موقعیت من","موقعیت من","زما موقعیت","Моё место","Ҷои ман","Mening joylashuvim","Моє місце","ਮੇਰੀ ਲੋਕੇਸ਼ਨ","Mi ubicación"),
        "North up (tap for heading up)" to arrayOf("شمال بالا (بزنید برای جهت حرکت)","شمال بالا (بزنید برای جهت حرکت)","شمال پورته (د حرکت لوري لپاره ټک وکړئ)","Север вверху (нажмите — по ходу движения)","Шимол боло (барои самти ҳаракат пахш кунед)","Shimol tepada (yo'nalish bo'yicha uchun bosing)","Північ угорі (торкніться — за напрямком руху)","ਉੱਤਰ ਉੱਪਰ (ਸਫ਼ਰ ਦੀ ਦਿਸ਼ਾ ਉੱਪਰ ਲਈ ਟੈਪ ਕਰੋ)","Norte arriba (toque para dirección arriba)"),
    )
}
