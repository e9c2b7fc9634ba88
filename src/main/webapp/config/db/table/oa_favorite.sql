create table oa_favorite
(
id int identity not null,
class_id int null,
unit int null,
owner int null,
user_id int null,
name varchar(255) null,
url varchar(1000) null,
target varchar(50) null,
no int null,
primary key (id)
)
