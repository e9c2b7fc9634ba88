create table oa_myassistant
(
id int identity not null,
user_id int null,
assistant_id int null,
primary key (id)
)
