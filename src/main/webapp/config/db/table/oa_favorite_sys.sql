create table oa_favorite_sys
(
id int identity not null,
guid varchar(50) null,
class_id int null,
unit int null,
name varchar(255) null,
url varchar(1000) null,
target varchar(50) null,
summary varchar(1000) null,
no int null,
screendir varchar(255) null,
superscript varchar(255) null,
tabicon varchar(255) null,
primary key (id)
)
