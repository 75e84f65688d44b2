#!/bin/sh
# Builds src/main/assets/s_word.sqlite, the database the app copies on first run (DBUtil.open):
# the schema as DBUtil.checkUpdates() leaves it (version 18, so no migration runs) and the
# built-in grids. Clue texts are Base64(AES-128-CBC/PKCS7(UTF-8 text)) with the fixed key of
# DBUtil.encrypt and Game.IV, as ScanItem.setWordData decrypts them for grid ids up to 210.
# Needs the sqlite3 and openssl command-line tools.  Run: sh src/main/assets-src/make_db.sh
set -e
OUT="$(dirname "$0")/../assets/s_word.sqlite"
KEY=$(printf '%s' '<ENCRYPTION_KEY>' | od -An -tx1 | tr -d ' \n')
IV=2143658709badcfe13579bdf02468ace
enc() { printf '%s' "$1" | openssl enc -aes-128-cbc -K "$KEY" -iv "$IV" -base64 -A; }
# w GRID X Y HORIZONTAL HX HY WORD WORD_OPEN CLUE: one word (sdata row), clue cell HX,HY (-1 = none).
# Clue: lines split by ';' (types 0, 1); "(N) text" (type 3); letter key codes "1,2,..." (type 2).
w() { echo "INSERT INTO sdata(c_id,x,y,horizontal,hx,hy,hw,hh,word,word_open,text,ix,iy,ic,ir,iname)" \
  "VALUES($1,$2,$3,$4,$5,$6,1,1,'$7','$8','$(enc "$9")',0,0,0,0,'');"; }
# g ID TYPE W H FOLDER NAME: one grid (sword row), colours empty/header/selected/header-selected.
g() { echo "INSERT INTO sword VALUES($1,$3,$4,16777215,12636384,16777088,8429823,'$6','Редакция','$5'," \
  "0,0,0,0,0,0,0,$5,0,0,0,$2);"; }
rm -f "$OUT"
{ cat <<'SQL'
CREATE TABLE "sword" ("id" INTEGER PRIMARY KEY NOT NULL UNIQUE, "w" TINYINT, "h" TINYINT,
 "clr_empty" INTEGER, "clr_header" INTEGER, "clr_selected" INTEGER, "clr_header_selected" INTEGER,
 "name" VARCHAR(256) NOT NULL, "author" VARCHAR(256), "path" VARCHAR(256), "update" NUMERIC,
 "complete" TINYINT, "ax" TINYINT, "ay" TINYINT, "aw" TINYINT, "ah" TINYINT, "start_time" NUMERIC,
 "folder_id" INT, "num_votes" INT, "votes_val" INT, "rate" FLOAT, "type" INT);
CREATE TABLE "sdata" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "c_id" INTEGER,
 "x" TINYINT, "y" TINYINT, "horizontal" BOOL, "hx" TINYINT, "hy" TINYINT, "word" VARCHAR(64),
 "word_open" VARCHAR(64), "text" VARCHAR(1024), "ix" TINYINT, "iy" TINYINT, "ic" TINYINT,
 "ir" TINYINT, "iname" VARCHAR(256), "hw" INT, "hh" INT);
CREATE TABLE "folder" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "parent_id" INTEGER,
 "name" VARCHAR(256), "description" VARCHAR(1024), "icon" VARCHAR(256), "rate" FLOAT,
 "version" INT, "points" INT);
CREATE TABLE "parameters" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
 "name" VARCHAR(32) NOT NULL UNIQUE, "value_int" INTEGER, "value_string" VARCHAR(256),
 "value_double" DOUBLE);
CREATE TABLE "messages" ("id" INTEGER PRIMARY KEY NOT NULL UNIQUE, "text" VARCHAR(1024),
 "read" INTEGER NOT NULL DEFAULT 0, "author" INTEGER, "name" VARCHAR(100));
CREATE TABLE "postpone" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
 "blobresult" VARCHAR(256) NOT NULL);
INSERT INTO parameters(name,value_int) VALUES('version',18);
INSERT INTO folder VALUES(1,-1,'Выпуск 1 (Простые)','Сканворды для начала: классический и американский.','',0,1,0);
INSERT INTO folder VALUES(2,-1,'Выпуск 2 (Сканики N1)','Кейворд и кроссворд.','',0,1,0);
SQL
# 1: scanword (CrossField), clues in the top row and left column, the corner cell unused.
g 1 0 4 4 1 'Сканворд 1'
w 1 1 1 1 0 1 КОТ '' 'Домашний;мурлыка'
w 1 1 2 1 0 2 УСЫ '' 'Растут;над губой'
w 1 1 3 1 0 3 БАЛ '' 'Вечер;с танцами'
w 1 1 1 0 1 0 КУБ '' 'Правильный;шестигран-;ник'
w 1 2 1 0 2 0 ОСА '' 'Жалящее;насекомое'
w 1 3 1 0 3 0 ТЫЛ '' 'Противо-;положность;фронта'
# 2: American scanword (CrossAmerican), same layout.
g 2 1 4 4 1 'Американский сканворд'
w 2 1 1 1 0 1 ВОЛ '' 'Рабочий;бык'
w 2 1 2 1 0 2 ЕДА '' 'Пища'
w 2 1 3 1 0 3 САД '' 'Место;для;яблонь'
w 2 1 1 0 1 0 ВЕС '' 'Его;показывают;весы'
w 2 2 1 0 2 0 ОДА '' 'Хвалебное;стихотво-;рение'
w 2 3 1 0 3 0 ЛАД '' 'Мир;и согласие'
# 3: keyword (CrossKeyword): each clue is the key code of every letter; ТОН starts open.
g 3 2 5 5 2 'Кейворд 1'
w 3 0 1 1 -1 -1 БАЛЕТ '' '1,2,3,4,5'
w 3 2 0 0 -1 -1 СЛИВА '' '6,3,7,8,2'
w 3 0 3 1 -1 -1 ДИВАН '' '9,7,8,2,11'
w 3 4 1 0 -1 -1 ТОН ТОН '5,10,11'
# 4: crossword (CrossClassic): the number in brackets is drawn in the first cell.
g 4 3 5 4 2 'Кроссворд 1'
w 4 0 0 1 -1 -1 АИСТ '' '(1) Птица, что, по поверью, приносит детей'
w 4 0 0 0 -1 -1 АРКА '' '(1) Сводчатый проём'
w 4 3 0 0 -1 -1 ТИГР '' '(2) Полосатый хищник'
w 4 0 2 1 -1 -1 КНИГА '' '(3) Её читают'
# 11: a scanword the user may delete (ids below 10 are built in).
g 11 0 4 4 1 'Сканворд 2'
w 11 1 1 1 0 1 ЭХО '' 'Отзвук;в горах'
w 11 1 2 1 0 2 РОК '' 'Злая;судьба'
w 11 1 3 1 0 3 АРА '' 'Крупный;попугай'
w 11 1 1 0 1 0 ЭРА '' 'Большой;период;истории'
w 11 2 1 0 2 0 ХОР '' 'Певческий;коллектив'
w 11 3 1 0 3 0 ОКА '' 'Приток;Волги'
echo 'PRAGMA page_size=1024; VACUUM;'
} | sqlite3 "$OUT"
